// Stand-in for the Digits SDK (phone sign-in): no number counts as verified until a test's own call sets one
// with setTestVerifiedNumber (no registry serves it).
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {

    private static String verifiedNumber;

    /** For tests only: the number the next DigitsAuthButton click reports as verified; null means none. */
    public static void setTestVerifiedNumber(String number) {
        verifiedNumber = number;
    }

    static String getTestVerifiedNumber() {
        return verifiedNumber;
    }
}
