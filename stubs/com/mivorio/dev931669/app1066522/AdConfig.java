// Stand-in for the ad service's configuration: only the banner placement the screens name.
package com.mivorio.dev931669.app1066522;

public final class AdConfig {
    private AdConfig() {}

    public enum AdPlacement { DEFAULT }
}
