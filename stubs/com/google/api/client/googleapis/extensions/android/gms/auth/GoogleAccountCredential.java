/*
 * Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
 * (google-api-client-android), whose token service (play-services-auth) is not available here. It
 * authorizes each request of the selected account with a local bearer token.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    final Context context;
    final String scope;
    private Account selectedAccount;

    public GoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2: " + TextUtils.join(" ", scopes));
    }

    public final GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        // A fixed token made from the account name; the library instead fetches an OAuth2 access
        // token through Google Play services.
        request.getHeaders().setAuthorization("Bearer local-" + selectedAccount.name);
    }
}
