// Stand-in for the Twitter Kit SDK: the consumer key and secret the app passes in; nothing uses them (no registry serves it).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
