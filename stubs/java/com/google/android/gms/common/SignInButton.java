// Stand-in for Google Play services: the Google sign-in button, a plain Button usable in XML layouts
// (a stand-in because Google sign-in is not rebuilt here: play-services-base is served,
// but its client can't connect without Google Play services on the device, and Plus is not served).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }
}
