package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil, which cannot be had on these machines. It
 * hands out the access token named by the system property "quotepad.drive.token" (default
 * "local-token"), the same one the Drive stand-in server (stubs/drivestub) accepts by default. An
 * empty value stands for access not granted yet. Only the members the app calls are here.
 */
public final class GoogleAuthUtil {

    /** System property holding the token; empty means the user still has to grant access. */
    public static final String TOKEN_PROPERTY = "quotepad.drive.token";
    /** The action of the stand-in consent intent carried by UserRecoverableAuthException. */
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.standin.CONSENT";

    private GoogleAuthUtil() {
    }

    /** An OAuth access token of account for scope ("oauth2:" followed by the scopes). */
    public static String getToken(Context context, Account account, String scope) throws IOException, UserRecoverableAuthException {
        if (account == null) {
            throw new IOException("no account");
        }
        String token = System.getProperty(TOKEN_PROPERTY, "local-token");
        if (token.isEmpty()) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent(ACTION_CONSENT));
        }
        return token;
    }
}
