package com.tallenex.pot.common;

/**
 * Names shared by the screens that read the server's JSON replies.
 */
public final class FeedReaderContract {

    public FeedReaderContract() {
    }

    public static abstract class FeedEntry {
        public static final String KEY_JSON_MESSAGE = "message";
    }
}
