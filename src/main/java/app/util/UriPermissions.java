package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Read and write grants on a content URI for the apps that handle an intent.
 */
public class UriPermissions {

    private static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /**
     * Grants the URI to every app that can handle the intent.
     */
    public static void grantUriPermissionToIntent(Context context, Intent intent, Uri uri) {
        // Only activities that take the default category are listed, the same set an implicit
        // startActivity can launch. Each is granted before the intent is sent, because which of
        // them handles it is not known.
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, READ_WRITE);
        }
    }

    /**
     * Takes back every grant made on the URI.
     */
    public static void revokeUriPermission(Context context, Uri uri) {
        // Drops both modes from every package that was granted this URI, not only from the apps of
        // one intent.
        context.revokeUriPermission(uri, READ_WRITE);
    }
}
