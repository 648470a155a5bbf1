/*
 * One method receives each token that TokenRefresh obtains; the test host passes a lambda for it.
 */
package com.elsavio.tokenrefresh;

/**
 * Unity implements this (an AndroidJavaProxy) and registers it with TokenRefresh.InitTokenCallback.
 */
public interface PluginCallback {
    void onTokenReceive(String token);
}
