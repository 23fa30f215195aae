/*
 * Drives PodcastPreferences under Robolectric: it is reached from the podcast screen's menu, shows
 * the saved default play mode as a row summary, changes it through a list dialog, and closes on
 * Up. Rows are located by walking the view tree for a text1 title, and summaries are read from
 * text2 in the same row. Only the first test opens the podcast screen, so only it starts a
 * LocalServer and an AppHost for that screen's feed and services, and it stops both at the end.
 */
package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// The podcast Preferences screen: the default play mode, its summary, choosing it, and Up.
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private static PodcastPreferences open() {
        // setup() runs the full create, start and resume sequence so the preference rows exist.
        return Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    }

    // The row whose first line is this title
    private static View row(View view, String title) {
        // Depth-first search that returns the first group whose own text1 child carries the title,
        // or null if none does.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            TextView first = view.findViewById(android.R.id.text1);
            // The parent check stops an ancestor from matching through findViewById on a deeper
            // text1, so the row itself is returned.
            if (first != null && first.getParent() == group && title.equals(first.getText().toString())) {
                return group;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String summary(PodcastPreferences screen) {
        View playMode = row(screen.findViewById(R.id.podcast_pref_content), "Default play mode");
        return ((TextView) playMode.findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void opensFromThePodcastMenuWithTheCurrentPlayMode() throws Exception {
        LocalServer server = LocalServer.start();
        AppHost host = new AppHost();
        host.bindable("com.mivorio.dev931669.app1066522.audio.action.START", AudioService.class);
        host.bindable("com.mivorio.dev931669.app1066522.AudioCache.action.START", AudioCacheService.class);
        Podcast39731 podcast = Robolectric.buildActivity(Podcast39731.class).setup().get();
        host.runStartedServices();
        // Written after the podcast screen opens but before Preferences does; commit() is
        // synchronous, so the new screen reads the value.
        PreferenceManager.getDefaultSharedPreferences(podcast).edit()
                .putString("DEFAULT_PLAY_MODE", PlaybackType.DOWNLOAD_AND_PLAY.name()).commit();
        // The menu click only records the start intent; the test then builds the Preferences
        // activity from it.
        assertTrue(shadowOf(podcast).clickMenuItem(R.id.preferences));
        Intent started = shadowOf(podcast).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        assertEquals("Preferences", screen.getActionBar().getTitle().toString());
        // The stored name DOWNLOAD_AND_PLAY is shown as "Download & play".
        assertEquals("Download & play", summary(screen));
        host.destroy();
        server.stop();
    }

    @Test
    public void choosingAModeSavesItAndShowsIt() {
        PodcastPreferences screen = open();
        // With no saved preference the summary reads "Stream".
        assertEquals("Stream", summary(screen));
        row(screen.findViewById(R.id.podcast_pref_content), "Default play mode").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView modes = dialog.getListView();
        // Three modes are offered; index 1 is the one then shown as "Download".
        assertEquals(3, modes.getCount());
        shadowOf(modes).performItemClick(1);
        // Idling the main looper lets the click's handlers run before the summary is read.
        ShadowLooper.idleMainLooper();

        assertEquals("Download", summary(screen));
        // getPlayMode returns the mode saved by the dialog, not just the shown text.
        assertEquals(PlaybackType.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences screen = open();
        ViewGroup toolbar = screen.findViewById(R.id.toolbar);
        // Up is found as an ImageButton child of the toolbar, and each one found is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }
}
