/*
 * Refreshes one channel from its feed URL on the IntentService worker thread. onHandleIntent
 * downloads the whole body into memory, finds the format with a pull parser, builds sjxp rules
 * from RssItemParser and parses the body into a FeedItem, which collects provider changes between
 * beginBatch and applyBatch. After storing, it records the pull's date for the channel and can
 * delete entries older than that date. onDestroy runs on the main thread, sets cancelled and stops
 * the shared parser, so a worker that has not reached applyBatch returns without storing anything.
 */
package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.thebuzzmedia.sjxp.XMLParser;
import com.thebuzzmedia.sjxp.rule.IRule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pulls one feed into RSSFeedProvider: downloads the URL, runs RssItemParser's rules for the feed's format
 * over it and stores the items in one batch. Broadcasts FEED_STARTING, and FEED_PROCESSED when done (also on failure).
 */
public class RssService extends IntentService {
    private static final String TAG = "RssService";
    private static final String ACTION_PREFIX = "com.mivorio.dev931669.app1066522.intent.action.";

    /**
     * Written by onDestroy on the main thread and read by the worker, hence volatile; nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Assigned by the worker once the rules are built and read by onDestroy to stop a parse in
     * flight; null until the first parse is set up.
     */
    private volatile XMLParser<FeedItem> parser;

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the extra is missing; the value still reaches FeedItem, the preference key and
        // the delete below.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        // Sent before any network work; the finally below sends FEED_PROCESSED on every path,
        // including the early returns, so each start is followed by an end.
        sendBroadcast(feedIntent("FEED_STARTING", url));
        try {
            byte[] data = download(url);
            RssItemParser.ItemFormat format = findFormat(data, mediaSupport);
            // An unrecognised document is logged and ends the pull without touching the provider.
            if (format == null) {
                Log.w(TAG, "Not an RSS, Atom or RDF feed: " + url);
                return;
            }
            FeedItem item = new FeedItem(getContentResolver(), channelId, mediaSupport, url.contains("pinterest"));
            ArrayList<IRule<FeedItem>> handlers = new ArrayList<IRule<FeedItem>>();
            new RssItemParser().addItemHandlers(handlers, format, mediaSupport, mediaSupport);
            parser = new XMLParser<FeedItem>(handlers);
            // Catches the window where onDestroy ran before parser was assigned: its stop() then
            // had nothing to stop.
            if (cancelled) {
                return;
            }
            item.beginBatch();
            parser.parse(new ByteArrayInputStream(data), item);
            // A stopped parse may have fed only part of the document into the batch; returning
            // here means none of it is applied.
            if (cancelled) {
                return;
            }
            // All operations collected during the parse reach the provider in this single call.
            item.applyBatch();

            // Refresh stamp: entries seen in this pull have last_update >= it
            getSharedPreferences("com.mivorio.dev931669.app1066522.RssRefreshDates", MODE_PRIVATE).edit()
                    .putString(String.valueOf(channelId), item.defaultDate).apply();
            // Runs only after applyBatch succeeded. last_update and defaultDate are compared as
            // text in SQL, so the stored date format must sort in time order for this to pick
            // older entries.
            if (removeItemsNotInFeed) {
                getContentResolver().delete(RSSFeedContract.EntryContract.CONTENT_URI, "channel_id=? AND last_update<?",
                        new String[] {String.valueOf(channelId), item.defaultDate});
            }
        } catch (Exception e) {
            // Any failure, such as a non-200 status, a network error or bad XML, is logged here,
            // and the finally still broadcasts.
            Log.w(TAG, "Feed refresh failed: " + url, e);
        } finally {
            sendBroadcast(feedIntent("FEED_PROCESSED", url).putExtra("STARTING", false));
        }
    }

    @Override
    public void onDestroy() {
        // stopService: the running pull stops and stores nothing
        cancelled = true;
        // Read once into a local so the null check and stop() act on the same parser.
        XMLParser<FeedItem> running = parser;
        if (running != null) {
            running.stop();
        }
        super.onDestroy();
    }

    /**
     * setPackage keeps delivery inside this app; because CATEGORY_DEFAULT is added, a receiver's
     * filter must list that category to match.
     */
    private Intent feedIntent(String action, String url) {
        Intent intent = new Intent(ACTION_PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        return intent;
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s for any single read; any status other than 200, for example 304
        // or 404, becomes an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The body is kept whole in memory because it is parsed twice: once by findFormat and
            // once by the sjxp parser.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** The item format from the root element (and, for RDF, the namespace of its items); null when none fits. */
    private static RssItemParser.ItemFormat findFormat(byte[] data, boolean mediaSupport)
            throws XmlPullParserException, IOException {
        XmlPullParser xml = Xml.newPullParser();
        // With namespaces on, each element is keyed as "[namespace]name"; a plain RSS root has the
        // empty namespace and gives "[]rss".
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xml.setInput(new ByteArrayInputStream(data), null);
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String element = "[" + xml.getNamespace() + "]" + xml.getName();
            // Only the root decides for RSS and Atom; an rdf:RDF root neither returns nor fails,
            // so the loop goes on to its children. Example: under rdf:RDF, the first item in the
            // RSS 1.0 namespace gives RdfFormat. Any other root returns null at once.
            if (xml.getDepth() == 1) {
                if (element.equals("[]rss")) {
                    return new RssItemParser.Rss2Format(mediaSupport);
                } else if (element.equals("[http://www.w3.org/2005/Atom]feed")) {
                    return new RssItemParser.AtomFormat();
                } else if (!element.equals("[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF")) {
                    return null;
                }
            } else if (element.equals("[http://purl.org/rss/1.0/]item")) {
                return new RssItemParser.RdfFormat();
            } else if (element.equals("[http://my.netscape.com/rdf/simple/0.9/]item")) {
                return new RssItemParser.RdfSimpleFormat();
            }
        }
        // Reached when an RDF root holds no item in either namespace, or the document has no
        // elements.
        return null;
    }
}
