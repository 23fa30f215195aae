/*
 * Tests for feed refresh: RssService downloads a feed, and the tests read the stored rows back
 * through the content resolver. `channel` inserts a channel row and `refreshIntent` builds a
 * service intent for it. `run` calls onHandleIntent on the test thread, then idles the main looper
 * so receivers get FEED_PROCESSED. `rows` reads a channel's entries as pipe-joined strings, and
 * `processedUrls` collects the URLs of every FEED_PROCESSED broadcast. A last test checks
 * DateParser's parsing and formatting rules directly.
 */
package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Feed refresh: RssService downloads a feed, runs RssItemParser's rules over it and stores the items in RSSFeedProvider.
@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {
    /**
     * Item 1 mixes an entity in the title, HTML in CDATA plus an entity in the description, and a
     * media:thumbnail. Item 2 has a +0200 date and an image enclosure. Stored rows show entities
     * decoded, tags stripped and dates in UTC, so 09:30 +0200 becomes 07:30.
     */
    private static final String RSS = "<?xml version=\"1.0\"?>\n"
            + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>C</title>\n"
            + "<item><title>Tom &amp; Jerry</title><link>http://example.com/1</link><guid>g1</guid>\n"
            + "<description><![CDATA[<p>Hello <b>world</b></p>]]> &amp; more</description>\n"
            + "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate><media:thumbnail url=\"http://example.com/1.jpg\"/></item>\n"
            + "<item><title>Second</title><link>http://example.com/2</link><guid>g2</guid><description>Plain</description>\n"
            + "<pubDate>Wed, 11 Jun 2003 09:30:00 +0200</pubDate>"
            + "<enclosure url=\"http://example.com/2.png\" type=\"image/png\" length=\"10\"/></item>\n"
            + "</channel></rss>";

    private Application app;
    private ContentResolver resolver;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // The channel row as RSSActivityBase.refreshFeed makes it
    private long channel(String url) {
        ContentValues cv = new ContentValues();
        cv.put("title", url);
        cv.put("link", url);
        // The new channel's id is the last path segment of the URI returned by insert.
        return ContentUris.parseId(resolver.insert(RSSFeedContract.ChannelContract.CONTENT_URI, cv));
    }

    private Intent refreshIntent(String url, boolean removeItemsNotInFeed) {
        // Every call inserts a new channel row, even for a URL used before.
        return new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channel(url))
                .putExtra("MEDIA_SUPPORT", true).putExtra("REMOVE_ITEMS_NOT_IN_FEED", removeItemsNotInFeed);
    }

    // The IntentService worker's job, run on this thread
    private void run(Intent intent) {
        ServiceController<RssService> service = Robolectric.buildService(RssService.class, intent).create();
        // Calling onHandleIntent directly runs the work synchronously instead of on
        // IntentService's worker thread.
        service.get().onHandleIntent(intent);
        service.destroy();
        // Broadcasts sent by the service reach their receivers only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Rows of the channel, newest first: title|link|summary|pubdate|thumb
    private List<String> rows(long channelId) {
        List<String> rows = new ArrayList<>();
        // With sortOrder null, rows come in the provider's own order. The expected lists show the
        // newest first: Second, 11 Jun, before Tom & Jerry, 10 Jun.
        Cursor c = resolver.query(RSSFeedContract.EntryContract.CONTENT_URI,
                new String[] {"title", "link", "summary", "pubdate", "thumb"}, "channel_id=?",
                new String[] {String.valueOf(channelId)}, null);
        while (c.moveToNext()) {
            // A null column would print as "null". The empty fields in the expected rows are
            // therefore stored empty strings.
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        }
        c.close();
        return rows;
    }

    private List<String> processedUrls() {
        List<String> urls = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals("com.mivorio.dev931669.app1066522.intent.action.FEED_PROCESSED")) {
                assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
                // The default of true makes a missing STARTING extra fail, so only end-of-refresh
                // broadcasts pass.
                assertFalse(i.getBooleanExtra("STARTING", true));
                urls.add(i.getStringExtra("URL"));
            }
        }
        return urls;
    }

    @Test
    public void rssScreenRefreshStoresItemsOnceAndStampsChannel() {
        String url = "http://feeds.example.com/rss100222.xml";
        server.serve("/rss100222.xml", "application/rss+xml", RSS);
        // The list screen starts the refresh itself, so its intent, channel and receiver are the
        // ones under test.
        Rss100222 screen = Robolectric.buildActivity(Rss100222.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(url, started.getStringExtra("URL"));
        run(started);

        long channelId = started.getLongExtra("CHANNEL_ID", -1);
        // "Tom &amp; Jerry" becomes "Tom & Jerry". "<p>Hello <b>world</b></p>" loses its tags, and
        // the following " &amp; more" is decoded, giving "Hello world & more".
        List<String> expected = List.of(
                "Second|http://example.com/2|Plain|2003-06-11 07:30:00|http://example.com/2.png",
                "Tom & Jerry|http://example.com/1|Hello world & more|2003-06-10 04:00:00|http://example.com/1.jpg");
        assertEquals(expected, rows(channelId));
        // Exactly one FEED_PROCESSED was broadcast, for this URL.
        assertEquals(List.of(url), processedUrls());
        // The screen's receiver took FEED_PROCESSED: channel stamped, refresh stamp kept for RSSContentActivity
        Cursor c = resolver.query(ContentUris.withAppendedId(RSSFeedContract.ChannelContract.CONTENT_URI, channelId),
                null, null, null, null);
        c.moveToFirst();
        assertFalse(c.getString(c.getColumnIndexOrThrow("last_update")).isEmpty());
        c.close();
        assertTrue(app.getSharedPreferences("com.mivorio.dev931669.app1066522.RssRefreshDates", Context.MODE_PRIVATE)
                .contains(String.valueOf(channelId)));

        // An entry read since the first pull stays read when a later pull updates it
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        // The old last_update lets the assert below show that the second pull rewrote the entry.
        read.put("last_update", "2000-01-01 00:00:00");
        resolver.update(RSSFeedContract.EntryContract.CONTENT_URI, read, "title=?", new String[] {"Second"});
        // This builds another channel row for the same URL; the asserts keep reading the first
        // channel's id.
        run(refreshIntent(url, false));
        assertEquals(expected, rows(channelId));
        c = resolver.query(RSSFeedContract.EntryContract.CONTENT_URI, new String[] {"has_been_read", "last_update"},
                "title=?", new String[] {"Second"}, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        // has_been_read is still 1 while last_update is no longer the 2000 value.
        assertFalse(c.getString(1).startsWith("2000"));
        c.close();
        screen.finish();
    }

    @Test
    public void atomAndRdfFeedsAreStored() {
        // Atom: xml:base on feed and entry (read after the entry start resets the item), links without type/rel,
        // an https link under a base, updated as fallback date
        server.serve("/atom.xml", "application/atom+xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xml:base=\"http://example.org/blog/index.html\"><title>A</title>\n"
                + "<entry xml:base=\"posts\"><title>First</title><id>urn:1</id><link href=\"first.html\"/>\n"
                + "<link rel=\"enclosure\" type=\"image/png\" href=\"https://cdn.example.org/a.png\"/>\n"
                + "<summary>Short &amp; sweet</summary><published>2003-12-13T18:30:02+01:00</published></entry>\n"
                + "<entry xml:base=\"https://example.com/\"><title>Second</title><id>urn:2</id>\n"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"https://example.com/second\"/>\n"
                + "<content type=\"html\">&lt;img src=\"https://cdn.example.org/b.jpg\"&gt;Body</content>"
                + "<updated>2003-12-14T10:00:00.5Z</updated></entry></feed>");
        Intent atom = refreshIntent("http://feeds.example.com/atom.xml", false);
        run(atom);
        // The first entry's 18:30:02+01:00 is stored as 17:30:02. The second entry drops the .5
        // fraction from updated and strips the img tag from its content, leaving "Body"; the img's
        // src becomes the thumbnail.
        assertEquals(List.of(
                "Second|https://example.com/second|Body|2003-12-14 10:00:00|https://cdn.example.org/b.jpg",
                "First|http://example.org/blog/posts/first.html|Short & sweet|2003-12-13 17:30:02|https://cdn.example.org/a.png"),
                rows(atom.getLongExtra("CHANNEL_ID", -1)));

        // A bare host as the feed's base; an entry's absolute xml:base replaces the feed's
        server.serve("/base.xml", "application/atom+xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xml:base=\"http://example.org\"><title>B</title>\n"
                + "<entry xml:base=\"posts/\"><title>Near</title><id>urn:3</id><link href=\"near.html\"/>"
                + "<updated>2003-12-15T10:00:00Z</updated></entry>\n"
                + "<entry xml:base=\"https://other.example.com/x/\"><title>Far</title><id>urn:4</id><link href=\"far.html\"/>"
                + "<updated>2003-12-16T10:00:00Z</updated></entry></feed>");
        Intent base = refreshIntent("http://feeds.example.com/base.xml", false);
        run(base);
        assertEquals(List.of("Far|https://other.example.com/x/far.html||2003-12-16 10:00:00|",
                "Near|http://example.org/posts/near.html||2003-12-15 10:00:00|"),
                rows(base.getLongExtra("CHANNEL_ID", -1)));

        server.serve("/rdf.xml", "application/rdf+xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "<channel rdf:about=\"http://example.com/\"><title>R</title><link>http://example.com/</link></channel>\n"
                + "<item rdf:about=\"http://example.com/r1\"><title>Rdf one</title><link>http://example.com/r1</link>\n"
                + "<description>&lt;img src=\"http://example.com/r1.gif\"&gt;One text</description>"
                + "<dc:date>2004-01-02T03:04:05Z</dc:date></item></rdf:RDF>");
        Intent rdf = refreshIntent("http://feeds.example.com/rdf.xml", false);
        run(rdf);
        // dc:date gives the date, and the img src in the escaped description becomes the thumbnail
        // while the text keeps "One text".
        assertEquals(List.of("Rdf one|http://example.com/r1|One text|2004-01-02 03:04:05|http://example.com/r1.gif"),
                rows(rdf.getLongExtra("CHANNEL_ID", -1)));
    }

    @Test
    public void failedRefreshStillEndsAndStoresNothing() {
        // Misspelling the closing channel tag makes the XML malformed.
        server.serve("/broken.xml", "application/rss+xml", RSS.replace("</channel>", "</chanel>"));
        server.serve("/page.html", "text/html", "<html><body>Not a feed</body></html>");
        // The three failures are a path the server never serves, broken XML and an HTML page.
        List<String> urls = List.of("http://feeds.example.com/missing.xml", "http://feeds.example.com/broken.xml",
                "http://feeds.example.com/page.html");
        for (String url : urls) {
            Intent intent = refreshIntent(url, false);
            run(intent);
            assertEquals(List.of(), rows(intent.getLongExtra("CHANNEL_ID", -1)));
        }
        // Each failed refresh still broadcasts FEED_PROCESSED, in the order run.
        assertEquals(urls, processedUrls());
    }

    @Test
    public void removeItemsNotInFeedDropsVanishedEntries() {
        String url = "http://feeds.example.com/rss.xml";
        server.serve("/rss.xml", "application/rss+xml", RSS);
        Intent intent = refreshIntent(url, true);
        run(intent);
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // Both entries were seen by an earlier pull
        ContentValues old = new ContentValues();
        old.put("last_update", "2000-01-01 00:00:00");
        // A null selection updates every entry, so both count as seen by an earlier pull.
        resolver.update(RSSFeedContract.EntryContract.CONTENT_URI, old, null, null);

        // (?s) lets .*? cross the newline inside the Second item. Being lazy, it stops at that
        // item's own </item>.
        server.serve("/rss.xml", "application/rss+xml", RSS.replaceFirst("(?s)<item><title>Second.*?</item>", ""));
        // The same intent is run again, so the same channel is refreshed.
        run(intent);
        assertEquals(1, rows(channelId).size());
        assertTrue(rows(channelId).get(0).startsWith("Tom & Jerry|"));
    }

    @Test
    public void dateParserRules() {
        // RFC 822: weekday optional, zone names and offsets, 2-digit years, no seconds
        assertEquals("2003-06-10 04:00:00", DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT"));
        assertEquals("2003-06-10 04:00:00", DateParser.parse("Tue, 10 Jun 2003 04:00:00 UT"));
        // PDT is seven hours behind UTC: 04:00 becomes 11:00.
        assertEquals("2003-06-01 11:00:00", DateParser.parse("Sun, 1 Jun 2003 04:00:00 PDT"));
        // "03" is read as 2003, and EST's five-hour offset turns 04:00 into 09:00.
        assertEquals("2003-06-10 09:00:00", DateParser.parse("10 Jun 03 04:00 EST"));
        // Leading and trailing spaces are ignored.
        assertEquals("2003-06-11 07:30:00", DateParser.parse(" Wed, 11 Jun 2003 09:30:00 +0200 "));
        // ISO 8601 / W3C: Z, offsets with and without colon, fractions, no seconds, date only; the stored form itself
        assertEquals("2003-12-13 18:30:02", DateParser.parse("2003-12-13T18:30:02.25Z"));
        assertEquals("2003-12-13 17:30:00", DateParser.parse("2003-12-13T18:30+01:00"));
        // -0530 pushes 18:30:02 past midnight to 00:00:02 the next day.
        assertEquals("2003-12-14 00:00:02", DateParser.parse("2003-12-13T18:30:02-0530"));
        assertEquals("2003-12-13 00:00:00", DateParser.parse("2003-12-13"));
        assertEquals("2003-12-13 18:30:02", DateParser.parse("2003-12-13 18:30:02"));
        // Unreadable
        for (String bad : new String[] {"garbage", "", "32 Jun 2003 04:00:00 GMT", "2003-13-01"}) {
            assertEquals("", DateParser.parse(bad));
            // parse returns "" for unreadable input, while parseDate returns null.
            assertNull(DateParser.parseDate(bad));
        }
        assertNull(DateParser.parseDate(null));
        // The stamp reads back; relative text
        String now = DateParser.getCurrentTimestamp();
        assertEquals(now, DateParser.parse(now));
        // The two stamps are five minutes apart, and the earlier one is given first.
        assertEquals("5 minutes ago", DateParser.formatRelative(DateParser.parseDate("2003-06-10 03:55:00"),
                DateParser.parseDate("2003-06-10 04:00:00")));
    }
}
