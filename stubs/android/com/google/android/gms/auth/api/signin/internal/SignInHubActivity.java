package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play services' account chooser (play-services-auth's SignInHubActivity). The
 * run picks the account: the system property dalrevia.google.idToken holds the Google ID token of
 * the chosen account, as the replacement Firebase Auth minted it (FirebaseAuthApi.googleIdToken);
 * without it the chooser is cancelled. The token is returned only when one was requested.
 */
public final class SignInHubActivity extends Activity {
    public static final String EXTRA_CLIENT_ID = "serverClientId", EXTRA_ACCOUNT = "account", EXTRA_ID_TOKEN = "idToken";
    public static final String ACCOUNT_PROPERTY = "dalrevia.google.idToken";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String idToken = System.getProperty(ACCOUNT_PROPERTY, "").trim();
        if (idToken.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent account = new Intent().putExtra(EXTRA_ACCOUNT, true);
            if (getIntent().getStringExtra(EXTRA_CLIENT_ID) != null) account.putExtra(EXTRA_ID_TOKEN, idToken);
            setResult(RESULT_OK, account);
        }
        finish();
    }
}
