// Replaces the support library's DrawerLayout: a frame holding the screen content
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    /**
     * No drawer slides in here, unlike the support DrawerLayout.
     */
    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
