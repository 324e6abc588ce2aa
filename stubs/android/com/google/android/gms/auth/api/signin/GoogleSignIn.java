package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-auth's GoogleSignIn: a client for the options, and the account read
 * back from the chooser's result; no result (a cancelled chooser) fails with
 * GoogleSignInStatusCodes.SIGN_IN_CANCELLED (12501), as the real one does.
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInHubActivity.EXTRA_ACCOUNT)) return Tasks.forException(new ApiException(new Status(12501)));
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN)));
    }
}
