// Stand-in for the ad service (banners and interstitials): no ad is shown.
package com.mivorio.dev931669.app1066522;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {}

    /** Banner into the screen's ad layout: no ad, the layout stays empty. */
    public static void showBannerAd(Activity activity, LinearLayout layout) { }

    public static void showBannerAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement, boolean suppressAdMob) { }

    /** Interstitial before an action: no ad, so the action runs at once. */
    public static void showInterstitial(Activity activity, OnFinishListener listener) {
        listener.onFinish();
    }

    public static void resume() { }

    public static void onActivityStop(Activity activity) { }
}
