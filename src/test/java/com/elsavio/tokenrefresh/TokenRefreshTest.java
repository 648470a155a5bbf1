/*
 * Tests TokenRefresh.ClearToken under Robolectric by calling it three times in turn: with no
 * account, with an account that holds a cached token, and again after that token was cleared. The
 * registered callback checks that it runs on the main looper and records each token in received.
 * The clearToken helper waits for the main looper to produce a cumulative count of answers, so
 * each call passes a higher target.
 */
package com.elsavio.tokenrefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    private static final String SCOPE = "audience:server:client_id:client";

    /**
     * Filled only by the callback on the main thread and never reset, so its size counts tokens
     * over the whole test.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * Clears the token and waits until the main thread has delivered it or said that it could not.
     */
    private void clearToken(Context context, int answers) throws InterruptedException {
        TokenRefresh.ClearToken(context, "client", "player@example.com");
        // An answer is a token or a log line under the tag, and the count is cumulative. Idling
        // the main looper runs posted work. The loop gives up silently after about five seconds
        // (500 × 10 ms), so a miss fails a later assertion.
        for (int i = 0; i < 500 && received.size() + ShadowLog.getLogsForTag("ElsavioGpgTokens").size() < answers; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deliversTheTokenOnTheMainThreadAndClearsIt() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        TokenRefresh.InitTokenCallback(token -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            received.add(token);
        });

        // no account: no token, and none from before
        clearToken(context, 3);
        assertEquals(0, received.size());

        Account account = new Account("player@example.com", "com.google");
        AccountManager accounts = AccountManager.get(context);
        shadowOf(accounts).addAccount(account);
        // The GoogleAuthUtil stub reads this cached token via peekAuthToken.
        accounts.setAuthToken(account, SCOPE, "token");
        clearToken(context, 5);
        assertEquals("token", received.get(0));
        assertNull(accounts.peekAuthToken(account, SCOPE));

        // a failed fetch hands on nothing, not the previous token
        clearToken(context, 7);
        assertEquals(1, received.size());
    }
}
