package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play services' account chooser (play-services-auth's SignInHubActivity). The
 * run picks the account: the system property dalrevia.google.account names its email; without it
 * the chooser is cancelled. The account comes back with a Google ID token for the requested web
 * client: a JWT (header alg "none", no signature) carrying iss, aud, sub, iat, exp and, as
 * requested, email, email_verified and name, which the replacement Firebase Auth reads in signInWithIdp.
 */
public final class SignInHubActivity extends Activity {
    public static final String EXTRA_CLIENT_ID = "serverClientId", EXTRA_EMAIL = "requestEmail", EXTRA_PROFILE = "requestProfile",
            EXTRA_ACCOUNT = "account", EXTRA_ID_TOKEN = "idToken";
    public static final String ACCOUNT_PROPERTY = "dalrevia.google.account";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String email = System.getProperty(ACCOUNT_PROPERTY, "").trim();
        if (email.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent request = getIntent();
            String clientId = request.getStringExtra(EXTRA_CLIENT_ID);
            Intent account = new Intent().putExtra(EXTRA_ACCOUNT, email);
            try {
                if (clientId != null) account.putExtra(EXTRA_ID_TOKEN, idToken(clientId, email, request.getBooleanExtra(EXTRA_EMAIL, false), request.getBooleanExtra(EXTRA_PROFILE, false)));
                setResult(RESULT_OK, account);
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }

    private static String idToken(String clientId, String email, boolean withEmail, boolean profile) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                .put("sub", UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString())
                .put("iat", now).put("exp", now + 3600);
        if (withEmail) claims.put("email", email).put("email_verified", true);
        if (profile) claims.put("name", email.substring(0, Math.max(0, email.indexOf('@'))));
        return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
