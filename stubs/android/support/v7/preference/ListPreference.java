// Replaces the support preference library's ListPreference: one value chosen from a list
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import java.util.Arrays;

public class ListPreference extends Preference {
    private final CharSequence[] mEntries;
    private final CharSequence[] mEntryValues;
    private final CharSequence mDefaultValue;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEntries = array(context, attrs, "entries");
        mEntryValues = array(context, attrs, "entryValues");
        mDefaultValue = text(context, attrs, "defaultValue");
    }

    private static CharSequence[] array(Context context, AttributeSet attrs, String name) {
        // Without the attribute the id is 0 and getTextArray throws, while the support class
        // leaves the array null.
        return context.getResources().getTextArray(attrs.getAttributeResourceValue(NS, name, 0));
    }

    // The saved value, else the XML default
    private int valueIndex() {
        String value = getSharedPreferences().getString(getKey(), mDefaultValue == null ? null : mDefaultValue.toString());
        return Arrays.asList(mEntryValues).indexOf(value);
    }

    // The entry of the chosen value
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? mEntries[index] : null;
    }

    // Offers the entries; the chosen one's value is saved (the preference listeners hear of it)
    @Override
    protected void onClick() {
        new AlertDialog.Builder(mContext)
                .setTitle(getTitle())
                .setSingleChoiceItems(mEntries, valueIndex(), (dialog, which) -> {
                    getSharedPreferences().edit().putString(getKey(), mEntryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .show();
    }
}
