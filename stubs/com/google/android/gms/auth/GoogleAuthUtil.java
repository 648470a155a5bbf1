// Stand-in for Google sign-in's GoogleAuthUtil, whose sign-in service cannot run here: the tokens
// come from Android's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, Account account, String scope) throws IOException {
        // Only reads a cached token; the real getToken fetches one from Google's servers.
        final String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            throw new IOException("No token for " + scope);
        }
        return token;
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
