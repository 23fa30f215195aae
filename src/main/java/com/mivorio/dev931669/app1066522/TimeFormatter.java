package com.mivorio.dev931669.app1066522;

import java.util.Locale;

// Playing times as m:ss, or h:mm:ss from an hour on
public class TimeFormatter {
    public static String format(int milliseconds) {
        // Negative times show as 0:00 and milliseconds are dropped; for example, 3725000 gives
        // "1:02:05" and 65000 gives "1:05".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
