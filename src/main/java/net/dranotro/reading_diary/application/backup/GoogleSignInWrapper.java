/*
 * Wraps Google Sign-In with Drive appdata access and reports each outcome to a single
 * SignInCallback. The owner must pass setLauncher a launcher registered with this object as its
 * result callback before calling launchSignIn, because the sign-in result comes back through
 * onActivityResult. A successful sign-in is cached in account, and getSignedInAccount returns it
 * without asking the platform until signOut clears it.
 */
package net.dranotro.reading_diary.application.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.util.Logger;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

public class GoogleSignInWrapper implements ActivityResultCallback<ActivityResult> {
    private SignInCallback callback;
    private GoogleSignInClient client;
    private GoogleSignInAccount account;
    private ActivityResultLauncher<Intent> launcher;

    public GoogleSignInWrapper( Context context) {
        // Requests the email and the Drive appdata scope, the same scope the credential in
        // DriveBackupService uses.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestEmail().
                requestScopes(new Scope(Scopes.DRIVE_APPFOLDER)).
                build();
        client = GoogleSignIn.getClient(context, signInOptions);
    }

    private void notifySignInError( String errorMessage) {
        if (callback != null) callback.onSignInError( errorMessage);
    }

    private void notifySignedIn( GoogleSignInAccount account) {
        if (callback != null) callback.onSignedIn( account);
    }

    private void handleSignInResult( Intent data) {
        // The account is extracted asynchronously: on success it is stored and reported, and on
        // failure the exception message is logged and reported.
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(
                account -> onAccountReceived(account)
        ).addOnFailureListener(
                e -> onSignInFailure(e)
        );
    }

    private void onAccountReceived( GoogleSignInAccount account) {
        this.account = account;
        notifySignedIn( account);
    }

    private void onSignInFailure( Exception e) {
        Logger.logDebug("GoogleSignInWrapper", "Unable to sign in : " + e.getMessage());
        notifySignInError(e.getMessage());
    }

    /**
     * Returns the cached account if there is one; otherwise falls back to the last signed-in
     * account the platform remembers, which is null when nobody is signed in, and caches that
     * value.
     */
    public GoogleSignInAccount getSignedInAccount( Context context) {
        if (account != null)
            return account;
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        this.account = GoogleSignIn.getLastSignedInAccount(context);
        return account;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // A cancelled or failed activity reports an error with an empty message, so the text alone
        // does not show which case occurred.
        if (result.getResultCode() == Activity.RESULT_OK)
            handleSignInResult( result.getData());
        else {
            notifySignInError("");
        }
    }

    public void setLauncher( ActivityResultLauncher<Intent> launcher) {
        this.launcher = launcher;
    }

    public void setCallback( SignInCallback callback) {
        this.callback = callback;
    }

    public void launchSignIn() {
        launcher.launch( client.getSignInIntent());
    }

    /**
     * The platform sign-out is not awaited; the cached account is cleared at once, so the next
     * getSignedInAccount asks the platform again.
     */
    public void signOut() {
        if (client != null)
            client.signOut();
        account = null;
    }

    interface SignInCallback {
        void onSignedIn( GoogleSignInAccount account);
        void onSignInError( String errorMessage);
    }
}
