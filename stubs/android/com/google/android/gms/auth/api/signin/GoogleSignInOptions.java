package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for play-services-auth's GoogleSignInOptions (Google Play services' sign-in is absent
 * here): what the account chooser is asked for, an ID token for a web client, email and profile.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, false);
    final String serverClientId;
    final boolean email;
    final boolean profile;

    GoogleSignInOptions(String serverClientId, boolean email, boolean profile) {
        this.serverClientId = serverClientId;
        this.email = email;
        this.profile = profile;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;
        private boolean profile;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
            profile = options.profile;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, email, profile);
        }
    }
}
