/*
 * Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity
 * (play-services-auth), which is not available here, nor is the sign-in service it talks to. The
 * app's manifest declares it, as the library's does. It finishes at once with RESULT_OK and the
 * local account, which GoogleSignIn.getSignedInAccountFromIntent reads.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    private static final String LOCAL_EMAIL = "reader@localhost";
    private static final String LOCAL_DISPLAY_NAME = "Reader";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No chooser is shown: every sign-in returns this one local account.
        Intent result = new Intent();
        result.putExtra(EXTRA_EMAIL, LOCAL_EMAIL);
        result.putExtra(EXTRA_DISPLAY_NAME, LOCAL_DISPLAY_NAME);
        setResult(RESULT_OK, result);
        finish();
    }
}
