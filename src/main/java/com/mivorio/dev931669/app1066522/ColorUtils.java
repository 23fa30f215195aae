package com.mivorio.dev931669.app1066522;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import java.util.Arrays;

public final class ColorUtils {
    private ColorUtils() {}

    // Index of the screen in the app's screen list, -1 if it is not one
    public static int getListId(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Matches the runtime class name exactly, so a subclass of a listed screen gets -1.
        return Arrays.asList(classes).indexOf(context.getClass().getName());
    }

    // Title (manifest label) of the screen listId, or of the calling one when -1
    public static String getListTitle(Context context, int listId) {
        ComponentName component = new ComponentName(context, context.getClass());
        if (listId >= 0) {
            // A listId beyond the array throws ArrayIndexOutOfBoundsException.
            component = new ComponentName(context, context.getResources().getStringArray(R.array.activity_000_classes)[listId]);
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A class not declared in the manifest gets an empty title.
            return "";
        }
    }

    // Brings the existing screen of that class back to the top
    public static Intent createIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // CLEAR_TOP finishes the screens above an existing instance, and SINGLE_TOP hands that
        // instance the intent through onNewIntent instead of recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    // The theme's accent colour
    public static int accentColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows a colour reference, so data holds the colour rather than
        // a resource id.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }

    // Colour as #RRGGBB
    public static String colorName(Context context, int color) {
        // Alpha is dropped, so 0x80336699 gives "#336699".
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
