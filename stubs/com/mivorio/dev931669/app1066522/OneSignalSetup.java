// Stand-in for the OneSignal push service's settings: there is no push service, so there are no push preferences to set up
package com.mivorio.dev931669.app1066522;

import android.support.v7.preference.PreferenceFragmentCompat;

public class OneSignalSetup {
    public static void setupPreferences(PreferenceFragmentCompat fragment) { }
}
