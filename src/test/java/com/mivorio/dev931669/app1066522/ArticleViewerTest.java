/*
 * Drives the viewer through Robolectric with one channel of three entries. The tests check the
 * page shown, swiping, share, refresh, Up navigation and link routing. open builds the viewer from
 * the extras the feed list would send. page finds the current fragment's WebView through the
 * pager's private item list, and html reads the last data that page loaded. A test that needs
 * another channel replaces channelId before calling open.
 */
package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// The article viewer (RSSClassicContentActivity over RSSContentActivity): one RSSContentFragment page per entry of a feed.
@RunWith(RobolectricTestRunner.class)
public class ArticleViewerTest {
    /**
     * Indexed by entry number, so entry 0 is the newest. Entries are inserted in the order 1, 0,
     * 2, yet the tests expect position i to show "Title i", which holds only when the viewer
     * orders entries newest first.
     */
    private static final String[] DATES = {"2021-01-12 08:00:00", "2021-01-11 08:00:00", "2021-01-10 08:00:00"};
    private Application app;
    /**
     * Set in setUp; the empty-feed test overwrites it to open a different channel.
     */
    private long channelId;

    // One channel with three entries, put in out of date order
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContentValues channel = new ContentValues();
        channel.put("title", "http://feeds.example.com/rss100222.xml");
        channel.put("link", "http://feeds.example.com/rss100222.xml");
        channelId = ContentUris.parseId(app.getContentResolver().insert(RSSFeedContract.ChannelContract.CONTENT_URI, channel));
        for (int i : new int[] {1, 0, 2}) {
            ContentValues entry = new ContentValues();
            entry.put("channel_id", channelId);
            entry.put("title", "Title " + i);
            entry.put("link", "http://example.com/" + i);
            // Content is HTML; when OPEN_LINK_IN_APP is false the page renders it as data.
            entry.put("content", "<p>Body " + i + "</p>");
            entry.put("pubdate", DATES[i]);
            app.getContentResolver().insert(RSSFeedContract.EntryContract.CONTENT_URI, entry);
        }
    }

    // The viewer as the list's tap opens it
    private RSSClassicContentActivity open(int position, boolean openLinkInApp) {
        // UP_INTENT targets Rss100222, which the Up test expects to see started.
        Intent intent = new Intent(app, RSSClassicContentActivity.class).putExtra("POSITION", position)
                .putExtra("CHANNELID", channelId).putExtra("FEED_LIST_ACTIVITY_TITLE", "News")
                .putExtra("OPEN_LINK_IN_APP", openLinkInApp).putExtra("ThemeResourceId", R.style.ActivityTheme_Rss100222)
                .putExtra("UP_INTENT", ColorUtils.createIntent(app, Rss100222.class));
        RSSClassicContentActivity viewer = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        // Drains posted work so the pager and its fragments exist before a test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    // The web view of the page on screen: the pager's page at its current item (Robolectric's WebView has no frame to look at)
    private static WebView page(RSSClassicContentActivity viewer) {
        // Idles again so a page change from setCurrentItem or a swipe has created its fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the support ViewPager's private fields mItems, position and object; if those
        // names change, this lookup fails.
        for (Object page : (List<?>) ReflectionHelpers.getField(viewer.viewPager, "mItems")) {
            if ((int) ReflectionHelpers.getField(page, "position") == viewer.viewPager.getCurrentItem()) {
                return (WebView) ((Fragment) ReflectionHelpers.getField(page, "object")).getView();
            }
        }
        // Thrown when no item matches the current position, for example in a feed with no entries.
        throw new AssertionError("no page shown");
    }

    static Toolbar toolbar(Activity screen) {
        return screen.findViewById(R.id.toolbar);
    }

    private static String html(RSSClassicContentActivity viewer) {
        // Gives null when the page loaded a URL instead of data, as with OPEN_LINK_IN_APP true, so
        // use this only when that extra is false.
        return shadowOf(page(viewer)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void openingAtPositionShowsThatEntrysTitleDateAndContent() {
        // Position 1 is the middle entry, dated 2021-01-11.
        RSSClassicContentActivity viewer = open(1, false);
        assertEquals(1, viewer.viewPager.getCurrentItem());
        String html = html(viewer);
        assertTrue(html, html.contains("Title 1"));
        // The expected date text is built with DateParser itself, so it follows the same relative
        // format the page uses.
        assertTrue(html.contains(DateParser.formatRelative(DateParser.parseDate(DATES[1]), new Date())));
        assertTrue(html.contains("Body 1"));
        // The article's link must appear as an anchor in the rendered HTML.
        assertTrue(html.contains("href=\"http://example.com/1\""));
        assertEquals("News", toolbar(viewer).getTitle());
        // The theme comes from the ThemeResourceId extra.
        assertEquals(R.style.ActivityTheme_Rss100222, viewer.getThemeResId());
    }

    @Test
    public void swipingToTheNextPageShowsTheNextEntry() {
        RSSClassicContentActivity viewer = open(1, false);
        // The gesture is a down at x=250, a short move to 230, a long move to 20 and an up at 20,
        // 10 ms apart. This leftward drag of 230 px flips the pager forward from item 1 to item 2.
        long t = SystemClock.uptimeMillis();
        float[] xs = {250, 230, 20, 20};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Arguments are down time, event time, action, x, y=100 and meta state 0.
            viewer.viewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 100, 0));
        }
        assertEquals(2, viewer.viewPager.getCurrentItem());
        assertTrue(html(viewer).contains("Title 2"));
    }

    @Test
    public void shareSendsTitleAndUrlOfThePageShown() {
        RSSClassicContentActivity viewer = open(0, false);
        // Share must use the page now at item 2, not the opening position 0.
        viewer.viewPager.setCurrentItem(2, true);
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.share));
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the title, a colon and space, then the link.
        assertEquals("Title 2: http://example.com/2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withOpenLinkInAppThePageLoadsTheLinkAndRefreshReloadsIt() {
        RSSClassicContentActivity viewer = open(1, true);
        WebView page = page(viewer);
        // With OPEN_LINK_IN_APP the page loads the entry's link itself and never loads HTML data.
        assertEquals("http://example.com/1", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(page).getLastLoadDataWithBaseURL());

        // The page went elsewhere (a redirect); Refresh in the menu loads the article's link again
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/elsewhere");
        // Without an anchor hit test, the viewer's client loads the new URL in the same page,
        // unlike a tapped link in pageLinksAreRoutedByKind.
        assertEquals("http://example.com/elsewhere", shadowOf(page).getLastLoadedUrl());
        assertNotNull(toolbar(viewer).getMenu().findItem(R.id.refresh));
        // clickMenuItem returns true when the item exists and was handled.
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.refresh));
        assertEquals("http://example.com/1", shadowOf(page).getLastLoadedUrl());
        // The Refresh item spins while the page loads
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, "http://example.com/1", null);
        // While loading, the Refresh item carries an action view, the spinner; once loading
        // finishes it is removed.
        assertNotNull(toolbar(viewer).getMenu().findItem(R.id.refresh).getActionView());
        client.onPageFinished(page, "http://example.com/1");
        assertNull(toolbar(viewer).getMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void withoutOpenLinkInAppTheMenuHasShareButNoRefresh() {
        RSSClassicContentActivity viewer = open(0, false);
        // Called for its idle and lookup, so the menu matches the page shown before it is read.
        page(viewer);
        assertNull(toolbar(viewer).getMenu().findItem(R.id.refresh));
        assertNotNull(toolbar(viewer).getMenu().findItem(R.id.share));
    }

    @Test
    public void upReturnsToTheListThroughUpIntent() {
        RSSClassicContentActivity viewer = open(0, false);
        assertTrue(shadowOf(viewer).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Rss100222.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes the list activity come back from the task instead of a new copy being
        // stacked.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void upWithoutUpIntentClosesTheViewer() {
        // Copies the intent of a first viewer, minus UP_INTENT, to build a second one.
        Intent intent = new Intent(open(0, false).getIntent());
        intent.removeExtra("UP_INTENT");
        RSSClassicContentActivity viewer = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        assertTrue(shadowOf(viewer).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(viewer).getNextStartedActivity());
        // Without an up intent, Up finishes the viewer and starts nothing.
        assertTrue(viewer.isFinishing());
    }

    // The menu is built from the page shown: none in an empty feed, and an entry may have no link
    @Test
    public void menuOfAnEmptyFeedOrAnEntryWithoutLinkHasNoRefresh() {
        ContentValues channel = new ContentValues();
        channel.put("title", "http://feeds.example.com/empty.xml");
        channel.put("link", "http://feeds.example.com/empty.xml");
        // After this, open shows the new channel, which has no entries.
        channelId = ContentUris.parseId(app.getContentResolver().insert(RSSFeedContract.ChannelContract.CONTENT_URI, channel));
        // Even with OPEN_LINK_IN_APP there is no entry and so no link, so Refresh is absent while
        // Share stays.
        RSSClassicContentActivity viewer = open(0, true);
        assertNull(toolbar(viewer).getMenu().findItem(R.id.refresh));
        assertNotNull(toolbar(viewer).getMenu().findItem(R.id.share));

        ContentValues entry = new ContentValues();
        entry.put("channel_id", channelId);
        entry.put("title", "No link");
        // The link column is stored as an explicit null.
        entry.putNull("link");
        app.getContentResolver().insert(RSSFeedContract.EntryContract.CONTENT_URI, entry);
        // Position 0 now shows the entry without a link.
        viewer = open(0, true);
        assertNull(toolbar(viewer).getMenu().findItem(R.id.refresh));
        assertNotNull(toolbar(viewer).getMenu().findItem(R.id.share));
    }

    // ContentWebViewClient: tel: dials, mailto:/geo:/market: view, a tapped web link goes to the browser (not the page)
    @Test
    public void pageLinksAreRoutedByKind() {
        RSSClassicContentActivity viewer = open(0, true);
        WebView page = page(viewer);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // Each special scheme returns true, so the WebView does not load it, and an activity is
        // started instead.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:555123"));
        Intent dial = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555123", dial.getDataString());

        for (String url : new String[] {"mailto:a@example.com", "geo:1,2", "market://details?id=x"}) {
            assertTrue(client.shouldOverrideUrlLoading(page, url));
            Intent view = shadowOf(viewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // A SRC_ANCHOR_TYPE hit test marks the URL as a tapped link, so it goes out as an
        // ACTION_VIEW intent rather than loading in the page.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/other"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://example.com/other"));
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/other", browser.getDataString());
        // The page keeps the link of the entry at position 0.
        assertEquals("http://example.com/0", shadowOf(page).getLastLoadedUrl());
    }
}
