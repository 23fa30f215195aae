/*
 * Robolectric tests for the RSS list screens: showing a feed's items, refreshing by pull or menu,
 * opening an item and sharing it. Each test starts screens whose setup() queues an RssService
 * refresh. `open` records that intent's channel id in `channelId`, then `host` runs the queued
 * services against the feeds `server` serves. `rows` idles the main looper before reading the
 * RecyclerView, so data delivered by the refresh is on screen before any assert. `server` and
 * `host` are shared for the whole test and released in `tearDown`, host first.
 */
package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The RSS list screens (Rss1002xx over RSSActivityBase/MivorioRecyclerActivity/MivorioActivity): show, refresh, open, share.
@RunWith(RobolectricTestRunner.class)
public class RssListScreenTest {
    private LocalServer server;
    private final AppHost host = new AppHost();
    private long channelId;

    // An RSS 2.0 feed whose items are out of date order
    private static String feed(String name) {
        // The same feed body is built for every channel name; only the name prefixes titles and
        // links, so tests can tell the feed of screen A from that of screen B.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + name + "</title>");
        // Items are written in the order Middle (11 Jan), Newest (12 Jan), Oldest (10 Jan). A list
        // showing Newest, Middle, Oldest therefore proves sorting by pubDate, not document order.
        String[][] items = {{"Middle", "11"}, {"Newest", "12"}, {"Oldest", "10"}};
        for (String[] item : items) {
            xml.append("<item><title>").append(name).append(' ').append(item[0]).append("</title><link>http://example.com/")
                    .append(name).append('/').append(item[0]).append("</link><description>About ").append(item[0])
                    .append("</description><pubDate>Mon, ").append(item[1]).append(" Jan 2021 08:00:00 GMT</pubDate></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps request counts starting from zero, so `requests` counts only
        // this test's pulls.
        server = LocalServer.start();
        server.serve("/rss100224.xml", "application/rss+xml", feed("A"));
        server.serve("/rss100225.xml", "application/rss+xml", feed("B"));
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including broadcasts and adapter updates
        // posted by a refresh.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The texts of each row of the screen's list
    private static List<String> rows(MivorioRecyclerActivity screen) {
        idle();
        List<String> rows = new ArrayList<>();
        // Only children the RecyclerView has laid out are read; all three rows are expected to
        // fit.
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            rows.add(texts(screen.recyclerView.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView adds its text plus ';'. A row holding a title and description reads like
            // "A Newest;About Newest;", with texts in view-tree order.
            return ((TextView) view).getText() + ";";
        }
        StringBuilder s = new StringBuilder();
        // Views that are neither TextView nor ViewGroup add nothing, since the loop condition
        // fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static String title(String row) {
        // The title is the text before the first ';', that is, the row's first TextView. A row
        // with no text has no ';', so substring(0, -1) throws.
        return row.substring(0, row.indexOf(';'));
    }

    private static MenuItem refreshItem(Activity screen) {
        return ArticleViewerTest.toolbar(screen).getMenu().findItem(R.id.refresh);
    }

    // Opens the screen and runs the refresh it starts; channelId = the channel of its feed
    private <T extends RSSActivityBase> ActivityController<T> open(Class<T> type) {
        // setup() drives the activity to resumed, which queues the refresh. Peeking reads that
        // intent without removing it, so `runStartedServices` can still run it.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        // -1 is the value when the screen put no channel id on the intent.
        channelId = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getLongExtra("CHANNEL_ID", -1);
        host.runStartedServices();
        return screen;
    }

    @Test
    public void screenRefreshesItsFeedAndListsItemsNewestFirst() {
        // Built without `open` so the queued intent can be checked before any service runs.
        Rss100224 screen = Robolectric.buildActivity(Rss100224.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("http://feeds.example.com/rss100224.xml", started.getStringExtra("URL"));
        assertTrue(started.getBooleanExtra("MEDIA_SUPPORT", false));
        host.runStartedServices();

        List<String> rows = rows(screen);
        assertEquals(3, rows.size());
        assertEquals("A Newest", title(rows.get(0)));
        assertTrue(rows.get(0).contains("About Newest"));
        assertEquals("A Middle", title(rows.get(1)));
        assertEquals("A Oldest", title(rows.get(2)));
        assertEquals("Articles", ArticleViewerTest.toolbar(screen).getTitle());
        // One request only: the refresh started at launch.
        assertEquals(1, server.requests("/rss100224.xml"));
    }

    @Test
    public void pullToRefreshForcesARefreshWithTheSpinnerShownThenHidden() {
        Rss100224 screen = open(Rss100224.class).get();
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        // A drag from y 50 through 60 to 300 then up, 10 ms apart, at x 100. The 250-pixel pull is
        // what the next assert relies on to start the layout's refresh.
        float[] ys = {50, 60, 300, 300};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
        }
        assertTrue(swipe.isRefreshing());
        host.runStartedServices();
        assertFalse(swipe.isRefreshing());
        // Two requests: the launch pull plus the forced one.
        assertEquals(2, server.requests("/rss100224.xml"));
        assertEquals(3, rows(screen).size());
    }

    @Test
    public void refreshMenuItemForcesARefreshWithTheSpinnerShownThenHidden() {
        ActivityController<Rss100224> controller = open(Rss100224.class);
        Rss100224 screen = controller.get();
        // Within five minutes of the last pull, coming back does not pull again; the menu item does
        controller.pause().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // getNextStartedService removes the intent. The service is then run by hand, so
        // main-looper tasks can be released one at a time below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        RssService service = Robolectric.buildService(RssService.class, started).create().get();
        service.onHandleIntent(started);
        // FEED_STARTING comes first: the spinner shows; FEED_PROCESSED hides it
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(refreshItem(screen).getActionView());
        // Delivers the remaining tasks, FEED_PROCESSED among them.
        idle();
        assertNull(refreshItem(screen).getActionView());
        assertEquals(2, server.requests("/rss100224.xml"));
    }

    @Test
    public void tappingARowOpensTheArticleViewerAtThatItem() {
        Rss100224 screen = open(Rss100224.class).get();
        rows(screen);
        // Child 1 is the second row, "A Middle", so POSITION 1 is its index in the date-sorted
        // list.
        screen.recyclerView.getChildAt(1).performClick();

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("POSITION", -1));
        // The default of -2 differs from open's -1, so a missing extra can never equal a missing
        // channel id.
        assertEquals(channelId, intent.getLongExtra("CHANNELID", -2));
        assertEquals("Articles", intent.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
        assertEquals(R.style.ActivityTheme_Rss100224, intent.getIntExtra("ThemeResourceId", 0));
        // Each boolean default is the opposite of the expected value, so a missing extra fails the
        // assert.
        assertFalse(intent.getBooleanExtra("OPEN_LINK_IN_APP", true));
        assertFalse(intent.getBooleanExtra("SUPPRESS_ADS", true));
        assertFalse(intent.getBooleanExtra("ONLY_SHOW_ITEMS_IN_FEED", true));
        Intent up = intent.getParcelableExtra("UP_INTENT");
        assertEquals(Rss100224.class.getName(), up.getComponent().getClassName());
        // The Up intent must carry FLAG_ACTIVITY_CLEAR_TOP among any other flags.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void longPressSharesTitleAndUrl() {
        Rss100224 screen = open(Rss100224.class).get();
        rows(screen);
        // Row 0 is "A Newest"; the shared text is "title: link".
        assertTrue(screen.recyclerView.getChildAt(0).performLongClick());

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("A Newest: http://example.com/A/Newest", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twoScreensOpenedOneAfterTheOtherEachKeepTheirOwnFeed() {
        ActivityController<Rss100224> a = open(Rss100224.class);
        // Saved now because the next `open` overwrites `channelId`.
        long channelA = channelId;
        // The first screen is stopped before the second opens, as when the user moves between
        // screens.
        a.pause().stop();
        ActivityController<Rss100225> b = open(Rss100225.class);
        assertEquals("B Newest", title(rows(b.get()).get(0)));
        b.pause().stop();

        // Back to the first screen: its list, its refresh and its taps are still about its own feed
        a.restart().start().resume();
        assertEquals("A Newest", title(rows(a.get()).get(0)));
        shadowOf(a.get()).clickMenuItem(R.id.refresh);
        // The refresh started from screen A must still carry A's URL after screen B ran.
        assertEquals("http://feeds.example.com/rss100224.xml",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("URL"));
        a.get().recyclerView.getChildAt(0).performClick();
        assertEquals(channelA, shadowOf(a.get()).getNextStartedActivity().getLongExtra("CHANNELID", -2));
    }

    // The Up arrow shows when the parent list names another screen of the app; Up finishes the list
    @Test
    public void upArrowFollowsTheParentListAndUpFinishesTheScreen() {
        Rss100224 screen = Robolectric.buildActivity(Rss100224.class).setup().get();
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A new policy object is enough: `isParentReachable` gets the screen and the "material"
        // value as arguments.
        MivorioActivity.ActivityPolicy policy = new MivorioActivity.ActivityPolicy();
        assertTrue(policy.isParentReachable(screen, "material"));
        // The content activity is only built, not set up, and its parent is not reachable.
        assertFalse(policy.isParentReachable(Robolectric.buildActivity(RSSClassicContentActivity.class).get(), "material"));

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    // Request codes go on from the last one saved when a screen stops, across processes
    @Test
    public void requestCodeIsSavedWhenAScreenStops() {
        ActivityController<Rss100224> controller = Robolectric.buildActivity(Rss100224.class).setup();
        // The code is taken after setup and before stop; stopping must write exactly this value.
        // The read default of 0 makes an unsaved code fail.
        int code = IdGenerator.nextRequestCode();
        controller.pause().stop();
        assertEquals(code, PreferenceManager.getDefaultSharedPreferences(controller.get()).getInt("last_request_code", 0));
    }
}
