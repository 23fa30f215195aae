// Replaces the support library's FragmentManager: keeps an activity's fragments, their views and lifecycle states
package android.support.v4.app;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    private int mState = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void add(int containerId, Fragment fragment) {
        fragment.mActivity = mActivity;
        fragment.mContainerId = containerId;
        // A fragment added twice is listed twice in this stub, while the library throws
        // IllegalStateException.
        mAdded.add(fragment);
        moveToState(fragment, mState);
        invalidateMenu(fragment);
    }

    void remove(Fragment fragment) {
        mAdded.remove(fragment);
        moveToState(fragment, Fragment.INITIALIZING);
        invalidateMenu(fragment);
    }

    // The menu is built again when a fragment's items come or go
    private void invalidateMenu(Fragment fragment) {
        if (fragment.mHasMenu && fragment.mMenuVisible) {
            mActivity.supportInvalidateOptionsMenu();
        }
    }

    void replace(int containerId, Fragment fragment) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mContainerId == containerId) {
                remove(f);
            }
        }
        add(containerId, fragment);
    }

    // Follows the activity: create + view, activity created, resumed; and back down
    void dispatch(int state) {
        mState = state;
        for (Fragment f : new ArrayList<>(mAdded)) {
            moveToState(f, state);
        }
    }

    private void moveToState(Fragment f, int state) {
        while (f.mState < state) {
            if (f.mState == Fragment.INITIALIZING) {
                // Saved state is always null here, unlike the library, which passes the fragment's
                // restored state.
                f.onCreate(null);
                // A container that is not found leaves the view unattached, while the library
                // throws IllegalArgumentException.
                ViewGroup container = (ViewGroup) mActivity.findViewById(f.mContainerId);
                f.mView = f.onCreateView(mActivity.getLayoutInflater(), container, null);
                if (f.mView != null && container != null) {
                    container.addView(f.mView);
                }
            } else if (f.mState == Fragment.CREATED) {
                f.onActivityCreated(null);
            } else {
                f.onResume();
            }
            f.mState++;
        }
        while (f.mState > state) {
            if (f.mState == Fragment.RESUMED) {
                f.onPause();
            } else if (f.mState == Fragment.CREATED) {
                f.onDestroy();
                if (f.mView != null && f.mView.getParent() != null) {
                    ((ViewGroup) f.mView.getParent()).removeView(f.mView);
                }
                f.mView = null;
            }
            f.mState--;
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : mAdded) {
            if (f.mState > Fragment.INITIALIZING && f.mHasMenu && f.mMenuVisible) {
                f.onCreateOptionsMenu(menu, inflater);
                show = true;
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.mState > Fragment.INITIALIZING && f.mHasMenu && f.mMenuVisible && f.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }
}
