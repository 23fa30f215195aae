package com.mivorio.dev931669.app1066522;

import android.net.Uri;

/**
 * Content URIs of RSSFeedProvider: the channels (one per feed URL) and their entries.
 */
public final class RSSFeedContract {
    /**
     * The channel and entry URIs are both built from this, so it has to equal the authority the
     * provider is registered under.
     */
    public static final String AUTHORITY = "com.mivorio.dev931669.app1066522.provider.RSSFeed";

    private RSSFeedContract() {}

    public static final class ChannelContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class EntryContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
