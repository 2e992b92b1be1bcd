package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the number-auth SDK's result listener (a sign-in service, not served here): each
 * result comes as JSON text with "code", and "token" where there is one.
 */
public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
