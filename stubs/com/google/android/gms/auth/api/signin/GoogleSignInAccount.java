package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for Google Play services' GoogleSignInAccount, which cannot be had on these machines.
 * It is the fixed local account that GoogleSignIn hands out. Only the members the app calls are
 * here.
 */
public class GoogleSignInAccount {

    private final Account account;

    GoogleSignInAccount(String email) {
        account = new Account(email, "com.google");
    }

    /** The device account behind the sign-in, used to ask for an access token. */
    public Account getAccount() {
        return account;
    }
}
