package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for Google Play services' GoogleSignInClient, which cannot be had on these machines.
 * Its sign-in intent names a screen that does not exist here: the activity that starts it gets
 * its answer only from a test (or not at all on a device). Only the members the app calls are
 * here.
 */
public class GoogleSignInClient {

    /** The action of the stand-in sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.standin.SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
