// Stand-in for the analytics service: records nothing beyond a log line.
package com.mivorio.dev931669.app1066522;

import android.app.Activity;
import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {}

    public static void track(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }

    public static void trackScreen(Activity activity, String title) {
        Log.d(TAG, "screen " + title);
    }
}
