/*
 * Opens a URL in whichever app handles ACTION_VIEW for it, and works from any Context.
 */
package com.mivorio.dev931669.app1066522;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class BrowserLauncher {
    private BrowserLauncher() {}

    // Opens url in the browser; throws ActivityNotFoundException when none handles it
    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
