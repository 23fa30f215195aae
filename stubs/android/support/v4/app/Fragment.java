// Replaces the support library's Fragment: a part of a screen whose lifecycle and menu its FragmentActivity drives
package android.support.v4.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0, CREATED = 1, ACTIVITY_CREATED = 2, RESUMED = 3;

    int mState = INITIALIZING;
    FragmentActivity mActivity;
    int mContainerId;
    View mView;
    boolean mHasMenu;
    boolean mMenuVisible = true;
    private Bundle mArguments;

    public Fragment() { }

    /**
     * Nothing is checked here, while the library can throw IllegalStateException once the fragment
     * is active.
     */
    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public View getView() {
        return mView;
    }

    /**
     * When detached, this and startActivity throw NullPointerException in this stub, where the
     * library throws IllegalStateException.
     */
    public final String getString(int resId) {
        return mActivity.getString(resId);
    }

    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

    // The activity asks this fragment for menu items while it is shown
    public void setHasOptionsMenu(boolean hasMenu) {
        if (mHasMenu != hasMenu) {
            mHasMenu = hasMenu;
            invalidateMenu();
        }
    }

    // A pager hides the menu of the pages that are not on screen
    public void setMenuVisibility(boolean menuVisible) {
        if (mMenuVisible != menuVisible) {
            mMenuVisible = menuVisible;
            if (mHasMenu) {
                invalidateMenu();
            }
        }
    }

    private void invalidateMenu() {
        if (mActivity != null && mState > INITIALIZING) {
            mActivity.supportInvalidateOptionsMenu();
        }
    }

    public void onCreate(Bundle savedInstanceState) { }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
