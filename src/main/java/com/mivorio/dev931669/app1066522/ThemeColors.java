package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

// Colours taken from the screen's theme.
public final class ThemeColors {

    // The colour dimmed by the theme's disabledAlpha.
    public static int secondaryColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Without disabledAlpha in the theme, half is used.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Only the alpha channel changes; for example, 0xFF336699 at 0.5 gives round(127.5) = 128,
        // so 0x80336699.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }
}
