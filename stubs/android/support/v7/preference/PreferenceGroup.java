// Replaces the support preference library's PreferenceGroup: a list of preferences
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PreferenceGroup extends Preference {
    private final ArrayList<Preference> mPreferences = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addPreference(Preference preference) {
        mPreferences.add(preference);
    }

    // Finds the preference with this key, here or in a nested group
    public Preference findPreference(CharSequence key) {
        for (Preference p : mPreferences) {
            if (key.toString().equals(p.getKey())) {
                return p;
            }
            if (p instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) p).findPreference(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // One row per preference, in order
    void addRows(ViewGroup list) {
        for (Preference p : mPreferences) {
            // A nested group adds no title row, unlike a support category.
            if (p instanceof PreferenceGroup) {
                ((PreferenceGroup) p).addRows(list);
            } else {
                list.addView(p.onCreateView(list));
            }
        }
    }
}
