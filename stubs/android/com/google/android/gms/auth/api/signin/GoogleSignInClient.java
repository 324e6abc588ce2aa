package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-auth's GoogleSignInClient: its sign-in intent opens the account
 * chooser (SignInHubActivity) with the options; no account is kept between sign-ins.
 */
public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class).putExtra(SignInHubActivity.EXTRA_CLIENT_ID, options.serverClientId);
    }

    /** Nothing is kept signed in here, so signing out is already done. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
