package com.mivorio.dev931669.app1066522;

import android.content.res.ColorStateList;
import android.graphics.Color;

// Colour rules of the row bindings.
public final class ColorHelper {

    // Primary text on the colour's shade: the colour at 87% opacity.
    public static int textColor(int color) {
        // Keeps the RGB and sets the alpha to 0xDE (222/255). For example, 0xFF2196F3 becomes
        // 0xDE2196F3.
        return (color & 0x00FFFFFF) | 0xDE000000;
    }

    public static boolean isDark(int color) {
        return Color.luminance(color) < 0.5f;
    }

    // color when enabled, disabledColor otherwise.
    public static ColorStateList stateList(int color, int disabledColor) {
        // The first matching state set wins, so the empty catch-all set must stay last.
        return new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}}, new int[] {disabledColor, color});
    }
}
