// Stand-in for the Digits SDK: the phone sign-in button. A click reports the number set by
// Digits.setTestVerifiedNumber as verified, or fails with "not signed in" when none is set (no registry serves it).
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class DigitsAuthButton extends Button {

    /** Error code of the failure when no number is verified; PhoneVerify treats only -1 as "already registered". */
    static final int NOT_SIGNED_IN = 1;

    private AuthCallback callback;

    public DigitsAuthButton(Context context) {
        this(context, null);
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Use my phone number");
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = Digits.getTestVerifiedNumber();
                if (number != null) {
                    callback.success(new DigitsSession(), number);
                } else {
                    callback.failure(new DigitsException("Phone number not verified", NOT_SIGNED_IN));
                }
            }
        });
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    public void setAuthTheme(int themeResId) {
    }
}
