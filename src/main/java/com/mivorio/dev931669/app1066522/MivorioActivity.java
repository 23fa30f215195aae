package com.mivorio.dev931669.app1066522;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of the app's screens: theme, content view, toolbar, Up, analytics and ad hooks
public abstract class MivorioActivity extends AppCompatActivity {

    public static class ActivityPolicy {
        // True when the activity's parent list names another screen of the app
        public boolean isParentReachable(Activity activity, String style) {
            PackageManager pm = activity.getPackageManager();
            // activity must be a MivorioActivity. An empty parent list gives false.
            for (String parent : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // The screen's own class does not count as its parent.
                if (!parent.equals(activity.getClass().getName())) {
                    try {
                        // This throws for a class that is not declared in the manifest, and such a
                        // class is skipped.
                        pm.getActivityInfo(new ComponentName(activity, parent), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    // Sets the screen's layout
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Screens that show lists must override this, because FeedListeners needs a non-null result.
     */
    public ItemBindingUtils getItemBindingUtils() {
        return null;
    }

    // Called when the toolbar's palette colours are known (-1 = none)
    protected void onToolbarSwatchReady(int color, int textColor) { }

    // Called when ads become loadable after the screen was created
    public void onDelayedAdLoad() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 0 keeps the manifest theme. setTheme has to run before super.onCreate so the theme
        // applies before any view is built.
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        IdGenerator.loadRequestCode(this);

        // The layout must be set before findViewById. When the toolbar is enabled, the layout must
        // contain R.id.toolbar.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // Up arrow
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    // The toolbar (the window's action bar) shows the activity's title
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
    }

    // The screen's menu holds the preferences item; show it or not
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // The menu must already contain R.id.preferences. This overload is not a framework
        // callback, so its caller must pass the inflater and the menu.
        menu.findItem(R.id.preferences).setVisible(showPreferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to the one below it, not to the declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackScreen(this, getActivityTitleForAnalytics());
    }

    @Override
    public void onStop() {
        super.onStop();
        AdHelper.onActivityStop(this);
        IdGenerator.saveRequestCode(this);
    }
}
