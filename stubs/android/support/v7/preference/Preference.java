// Replaces the support preference library's Preference: a keyed setting shown as a row
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {
    static final String NS = "http://schemas.android.com/apk/res/android";

    protected final Context mContext;
    private final CharSequence mKey;
    private final CharSequence mTitle;
    private CharSequence mSummary;
    private TextView mSummaryView;

    public Preference(Context context, AttributeSet attrs) {
        mContext = context;
        mKey = text(context, attrs, "key");
        mTitle = text(context, attrs, "title");
        mSummary = text(context, attrs, "summary");
    }

    // An android: attribute given as text or as a string resource
    static CharSequence text(Context context, AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(NS, name, 0);
        return id != 0 ? context.getText(id) : attrs.getAttributeValue(NS, name);
    }

    public String getKey() {
        return mKey == null ? null : mKey.toString();
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    // Sets the summary shown under the title
    public void setSummary(CharSequence summary) {
        mSummary = summary;
        if (mSummaryView != null) {
            mSummaryView.setText(summary);
        }
    }

    SharedPreferences getSharedPreferences() {
        // This is always the default file here. The support Preference uses its manager's file,
        // which a fragment can rename.
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    // The row: title over summary; a click runs onClick
    View onCreateView(ViewGroup parent) {
        View row = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(mTitle);
        mSummaryView = (TextView) row.findViewById(android.R.id.text2);
        mSummaryView.setText(mSummary);
        row.setOnClickListener(v -> onClick());
        return row;
    }

    protected void onClick() { }
}
