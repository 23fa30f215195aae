/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar and offers a static reader
 * for the default play mode that the fragment's DEFAULT_PLAY_MODE list stores. It records a screen
 * view on start and notifies AdHelper on stop.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when the key is unset. valueOf throws IllegalArgumentException if the stored
     * text is not a PlaybackType name, so the list's entry values must match the enum constants.
     */
    public static PlaybackType getPlayMode(Context context) {
        PlaybackType result = PlaybackType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            result = PlaybackType.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlaybackType.STREAM.name()));
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace swaps out any fragment restored into the container after recreation, so only one
        // instance remains.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The toolbar becomes the action bar only when the layout contains one, and the title and
        // up arrow are then set on whichever action bar results.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity instead of navigating to a parent activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdHelper.onActivityStop(this);
    }

}
