/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth), which is
 * not available here, nor is its sign-in service. The account that SignInHubActivity returns is
 * signed in and remembered in the app's preferences until sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final String PREFS_NAME = "com.google.android.gms.signin";
    private static final String PREFS_KEY_EMAIL = "email";
    private static final String PREFS_KEY_DISPLAY_NAME = "displayName";

    /** The application context of the last client, where the account is remembered. */
    private static Context storageContext;

    private GoogleSignIn() {
    }

    /**
     * The options are ignored here, so asking for email or scopes changes nothing, unlike the
     * library, whose client signs in with them.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        storageContext = context.getApplicationContext();
        return new GoogleSignInClient(storageContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String email = preferences.getString(PREFS_KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        return new GoogleSignInAccount(email, preferences.getString(PREFS_KEY_DISPLAY_NAME, null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email,
                data.getStringExtra(SignInHubActivity.EXTRA_DISPLAY_NAME));
        getPreferences(storageContext).edit()
                .putString(PREFS_KEY_EMAIL, account.getEmail())
                .putString(PREFS_KEY_DISPLAY_NAME, account.getDisplayName())
                .apply();
        return Tasks.forResult(account);
    }

    static void forgetAccount(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
