package com.google.android.gms.auth.api.signin;

/** Stand-in for play-services-auth's GoogleSignInAccount: the account the chooser returned. */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /** The ID token for the requested web client, or null when none was requested. */
    public String getIdToken() {
        return idToken;
    }
}
