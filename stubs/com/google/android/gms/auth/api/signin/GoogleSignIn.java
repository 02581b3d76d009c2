package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' GoogleSignIn, which cannot be had on these machines (sign-in
 * services are not rebuilt here). It knows one fixed local account, named by the system property
 * "quotepad.signin.account" (default "backup@localhost"); an empty value means nobody is signed
 * in. Only the members the app calls are here.
 */
public final class GoogleSignIn {

    /** System property naming the local account; empty means signed out. */
    public static final String ACCOUNT_PROPERTY = "quotepad.signin.account";

    private GoogleSignIn() {
    }

    /** The local account, or null when the property says nobody is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = System.getProperty(ACCOUNT_PROPERTY, "backup@localhost");
        return email.isEmpty() ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The answer of the sign-in screen: the local account when the screen sent data back and an
     * account is set, otherwise a failed task.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = getLastSignedInAccount(null);
        if (data == null) {
            return new Task<>(null, new Exception("12501: sign-in cancelled"));
        }
        if (account == null) {
            return new Task<>(null, new Exception("4: no account signed in"));
        }
        return new Task<>(account, null);
    }
}
