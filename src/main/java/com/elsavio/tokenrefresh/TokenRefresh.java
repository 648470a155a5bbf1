/*
 * Fetches a Google token for a web client audience on a background thread, clears it from the auth
 * cache, and hands it to the registered callback on the main thread. InitTokenCallback must run
 * first; without a callback the result is only logged.
 */
package com.elsavio.tokenrefresh;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TokenRefresh {

    private static final String TAG = "ElsavioGpgTokens";

    private static PluginCallback mTokenCallback;
    private static String mToken;

    public static void ClearToken(
            final Context context,
            final String webClientId,
            final String accountName) {


        // Each call gets its own single-thread executor, and the shutdown below lets the queued
        // task finish before the thread ends.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        service.execute(() -> {
            // Resetting first means a failed fetch leaves null, not an earlier token.
            mToken = null;
            try {

                final Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                // With webClientId "abc" the scope becomes audience:server:client_id:abc.
                final String scopeString = "audience:server:client_id:" + webClientId;

                mToken = GoogleAuthUtil.getToken(context, account, scopeString);
                Log.d(TAG, "Token received");
                // The value stays in mToken for delivery after being cleared from the cache.
                GoogleAuthUtil.clearToken(context, mToken);

            } catch (final Exception e) {
                Log.e(TAG, "Exception while token receive: " + e.toString());
            }

            // Also runs after a failed fetch, when mToken is empty and nothing is delivered.
            handler.post(() -> {
                if (mTokenCallback != null && !TextUtils.isEmpty(mToken)) {
                    mTokenCallback.onTokenReceive(mToken);
                } else {
                    Log.e(TAG, "Token getting problem. May be not connected.");
                }
            });
        });
        service.shutdown();

    }

    public static void InitTokenCallback(final PluginCallback callback) {
        Log.d(TAG, "Initing token callback");
        TokenRefresh.mTokenCallback = callback;
    }

}
