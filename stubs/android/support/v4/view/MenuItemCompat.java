// Replaces the support library's MenuItemCompat: a menu item's action view, over the framework MenuItem
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    // Shows the view in place of the item; null shows the item's icon again
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    // Shows the inflated layout in place of the item
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
