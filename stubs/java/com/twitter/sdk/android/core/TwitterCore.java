// Stand-in for the Twitter Kit SDK: the core kit handed to Fabric.with; it does nothing (no registry serves it).
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    public TwitterCore(TwitterAuthConfig authConfig) {
    }
}
