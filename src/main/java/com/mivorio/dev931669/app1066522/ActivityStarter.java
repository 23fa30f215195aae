/*
 * Keeps an activity and an intent until onFinish is called back, then starts that intent from that
 * activity; each call starts it again.
 */
package com.mivorio.dev931669.app1066522;

import android.app.Activity;
import android.content.Intent;

// Starts an activity once an interstitial is done
public class ActivityStarter implements OnFinishListener {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onFinish() {
        activity.startActivity(intent);
    }
}
