// Replaces the support library's MenuItemCompat (obfuscated name g): the refresh spinner of a menu item
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev931669.app1066522.R;

public class g {
    // Stops the spinner: the item shows its icon again
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    // Shows an indeterminate spinner in place of the item
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
