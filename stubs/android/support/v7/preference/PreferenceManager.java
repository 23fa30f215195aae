// Replaces the support preference library's PreferenceManager: inflates preference XML into the preference screen
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;

public class PreferenceManager {
    PreferenceScreen mPreferenceScreen;

    private final Context mContext;

    PreferenceManager(Context context) {
        mContext = context;
    }

    // The app's default preferences file, the same as the framework PreferenceManager's
    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Adds the XML's preferences to the screen (the XML's root becomes the screen when there is none yet).
    // Tags are class names; short ones are in this package.
    void inflate(int xmlResId) {
        ArrayDeque<Preference> parents = new ArrayDeque<>();
        try (XmlResourceParser parser = mContext.getResources().getXml(xmlResId)) {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    Preference p;
                    if (parents.isEmpty() && mPreferenceScreen != null) {
                        p = mPreferenceScreen;
                    } else {
                        String name = parser.getName();
                        p = (Preference) Class.forName(name.indexOf('.') < 0 ? "android.support.v7.preference." + name : name)
                                .getConstructor(Context.class, android.util.AttributeSet.class)
                                .newInstance(mContext, parser);
                        if (parents.isEmpty()) {
                            mPreferenceScreen = (PreferenceScreen) p;
                        } else {
                            ((PreferenceGroup) parents.peek()).addPreference(p);
                        }
                    }
                    parents.push(p);
                } else if (type == XmlPullParser.END_TAG) {
                    parents.pop();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot inflate preferences " + xmlResId, e);
        }
    }
}
