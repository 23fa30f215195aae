/*
 * Smoke-tests every launcher activity and three detail screens under Robolectric. open builds each
 * screen through setup, lets AppHost run any services the screen started, then drains the main
 * looper so queued work has finished before the asserts. setUp starts the local server and
 * registers both audio services for binding; tearDown destroys the services and stops the server.
 * texts collects the strings shown by walking the recycler's view tree.
 */
package com.mivorio.dev931669.app1066522;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under its host: every launcher screen opens from a MAIN/LAUNCHER intent and prints its title and
 * what its list shows. The feeds can't be fetched (a local server answers 404), so the lists stay empty.
 * README: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Started for each test in setUp and stopped in tearDown.
     */
    private LocalServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Registered before any activity is built, so a screen that binds with these actions gets
        // the real service's binder.
        host.bindable("com.mivorio.dev931669.app1066522.audio.action.START", AudioService.class);
        host.bindable("com.mivorio.dev931669.app1066522.AudioCache.action.START", AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity from create through resume; services started in those
        // callbacks only run in runStartedServices, and the idle that follows runs the work they
        // posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String title(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return String.valueOf(toolbar.getTitle());
    }

    /**
     * Depth-first: a TextView with text is collected, an empty one is skipped, and view groups are
     * walked child by child. Example: a row with title "A" and an empty summary adds only "A".
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void everyLauncherScreenOpens() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = pm.queryIntentActivities(launcher, 0);
        // The manifest must declare exactly seven launcher activities; adding or removing one
        // changes this count.
        assertEquals(7, screens.size());

        for (ResolveInfo screen : screens) {
            Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
            Activity activity = open(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent);
            List<String> rows = new ArrayList<>();
            texts(activity.findViewById(R.id.recycler), rows);
            // Printed so each screen's list can be inspected; the rows themselves are not
            // asserted.
            System.out.println(title(activity) + " (" + screen.activityInfo.name + "): " + rows.size() + " rows " + rows);

            // Each screen's toolbar title must equal the label of its activity.
            assertEquals(screen.loadLabel(pm).toString(), title(activity));
        }
    }

    @Test
    public void detailScreensOpen() {
        // The preferences screen is checked through its action bar, not the toolbar.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.options_menu_preferences),
                String.valueOf(open(PodcastPreferences.class, new Intent()).getActionBar().getTitle()));

        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues channel = new ContentValues();
        channel.put("title", "http://feeds.example.com/rss100222.xml");
        channel.put("link", "http://feeds.example.com/rss100222.xml");
        // The channel id is parsed from the returned Uri and passed to the viewer as CHANNELID.
        long channelId = ContentUris.parseId(cr.insert(RSSFeedContract.ChannelContract.CONTENT_URI, channel));
        ContentValues entry = new ContentValues();
        entry.put("channel_id", channelId);
        entry.put("title", "First");
        entry.put("link", "http://example.com/first");
        entry.put("description", "Text");
        entry.put("pubdate", "2026-12-01 10:00:00");
        cr.insert(RSSFeedContract.EntryContract.CONTENT_URI, entry);
        // POSITION 0 selects the only entry inserted above.
        Intent article = new Intent()
                .putExtra("POSITION", 0)
                .putExtra("CHANNELID", channelId)
                .putExtra("FEED_LIST_ACTIVITY_TITLE", "News")
                .putExtra("OPEN_LINK_IN_APP", false)
                .putExtra("ThemeResourceId", R.style.ActivityTheme_Rss100222);
        // The toolbar title comes from the FEED_LIST_ACTIVITY_TITLE extra.
        assertEquals("News", title(open(RSSClassicContentActivity.class, article)));

        // TRACK_INDEX 0 opens the first track; the title must be the activity's string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Podcast39731_activity_title),
                title(open(Podcast39731_Episode.class, new Intent().putExtra("TRACK_INDEX", 0))));
    }
}
