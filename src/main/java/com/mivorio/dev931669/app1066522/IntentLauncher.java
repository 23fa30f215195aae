package com.mivorio.dev931669.app1066522;

import android.app.Activity;
import android.content.Intent;

public final class IntentLauncher {
    private IntentLauncher() {}

    // Starts the intent after the interstitial ad, if any
    public static void launch(Activity activity, Intent intent) {
        // The start is handed to AdHelper in an ActivityStarter rather than made here.
        AdHelper.showInterstitial(activity, new ActivityStarter(activity, intent));
    }
}
