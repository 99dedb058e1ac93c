/*
 * Loads the app's changelog XML resource and shows it in an AlertDialog as a scrolling list. show
 * resolves the app resources and the resource id, then parseChangelog walks the document.
 * parseChangelog hands each release element to parseRelease, which yields one version row followed
 * by numbered change rows. If parsing yields nothing, a toast is shown instead of the dialog;
 * otherwise display binds the rows to a ChangelogAdapter in a vertical RecyclerView.
 */
package net.dranotro.reading_diary.application.shelf.dialog.changelog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.ChangelogItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChangelogDialog {

    private Activity activity;

    public ChangelogDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Scans every event up to the end of the document and appends each release's rows in file
     * order; the parser is closed in all cases.
     */
    private List<ChangelogItem> parseChangelog(int id, Resources resources, String versionPrefix) {
        List<ChangelogItem> result = new ArrayList<>();

        final XmlResourceParser xml = resources.getXml(id);
        try {
            int eventType = xml.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only release start tags matter here; parseRelease returns with the parser on
                // that release's end tag, and the next call moves past it.
                if (eventType == XmlPullParser.START_TAG && xml.getName().equals("release")) {
                    result.addAll(parseRelease(xml, versionPrefix));
                }
                eventType = xml.next();
            }

        } catch (XmlPullParserException e) {
            // Parse failures are only logged; an empty result triggers the toast in show.
            Log.e("ChangeLogDialog", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("ChangeLogDialog", e.getMessage(), e);
        } finally {
            xml.close();
        }

        return result;
    }

    // reads one <release> element: a version row followed by numbered <change> rows
    private List<ChangelogItem> parseRelease(XmlResourceParser parser, String versionPrefix) throws IOException, XmlPullParserException {
        // Change numbering restarts at 1 for every release.
        int listCount = 1;
        List<ChangelogItem> result = new ArrayList<>();
        String versionName = parser.getAttributeValue(null, "version");
        // Type 1 marks the version row; its prefix is the localized version prefix passed in from
        // show.
        result.add(new ChangelogItem(1, versionPrefix, versionName));
        // Starts on the release start tag and stops at the first end tag not named change, which
        // is the release's closing tag; change end tags are stepped over. For a release of version
        // 2.0 with two changes, this yields a version row for 2.0 and rows prefixed "1." and "2.".
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG || parser.getName().equals("change"); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("change")) {
                // Moves from the change start tag to its text node, whose trimmed content becomes
                // the row text.
                parser.next();
                String text = parser.getText().trim();
                result.add(new ChangelogItem(2, (listCount++) + ".", text));
            }
        }
        return result;
    }

    private void display(List<ChangelogItem> content) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null parent because the AlertDialog hosts the view.
        View view = inflater.inflate(R.layout.changelog_dialog, null, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        ChangelogAdapter adapter = new ChangelogAdapter(content);
        recyclerView.setAdapter(adapter);
        // RecyclerView lays out no rows without a layout manager; LinearLayoutManager lists them
        // vertically.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.setting_changelog);
        builder.setView(view);
        builder.setPositiveButton(R.string.changelog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void show() {
        String packageName = activity.getPackageName();
        Resources resources;
        try {
            PackageManager packageManager = activity.getPackageManager();
            // Reads resources through PackageManager for this app's own package name; on failure
            // it prints the stack trace and shows nothing.
            resources = packageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        int id = resources.getIdentifier("changelog", "xml", packageName);
        List<ChangelogItem> content = parseChangelog(id, resources,
                resources.getString(R.string.changelog_version_prefix));

        // An empty list means no release was parsed, whether the file had none or parsing failed
        // before the first one.
        if (content.size() == 0) {
            ToastUtils.showToast(activity, "Could not load change log");
            return;
        }

        display(content);

    }
}
