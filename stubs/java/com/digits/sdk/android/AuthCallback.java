// Stand-in for the Digits SDK: the result callback of DigitsAuthButton (no registry serves it).
package com.digits.sdk.android;

public interface AuthCallback {

    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
