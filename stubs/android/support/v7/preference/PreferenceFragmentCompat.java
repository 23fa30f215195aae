// Replaces the support preference library's PreferenceFragmentCompat: a fragment listing preferences
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Rows sit in a scrolling vertical LinearLayout rather than a RecyclerView, and
 * onCreatePreferences takes no arguments, unlike the library's (Bundle, String) version.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    PreferenceManager mPreferenceManager;

    // Creates the preferences
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences();
    }

    // Adds the preferences of an XML resource to those already there
    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceManager.inflate(preferencesResId);
    }

    // Finds a preference by key
    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.mPreferenceScreen == null ? null : mPreferenceManager.mPreferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        if (mPreferenceManager.mPreferenceScreen != null) {
            mPreferenceManager.mPreferenceScreen.addRows(list);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(list);
        return scroll;
    }
}
