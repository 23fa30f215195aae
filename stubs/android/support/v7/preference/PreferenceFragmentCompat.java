// Replaces the support preference library's PreferenceFragmentCompat (obfuscated names kept): a fragment listing preferences
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {
    public PreferenceManager a_4;

    // Creates the preferences (onCreatePreferences)
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager(getActivity());
        a();
    }

    // Adds the preferences of an XML resource to those already there
    public void a(int preferencesResId) {
        a_4.inflate(preferencesResId);
    }

    // Finds a preference by key
    public Preference a(CharSequence key) {
        return a_4.c_3 == null ? null : a_4.c_3.c(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        if (a_4.c_3 != null) {
            a_4.c_3.addRows(list);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(list);
        return scroll;
    }
}
