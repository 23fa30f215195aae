package com.mivorio.dev931669.app1066522;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// The app's binding adapters called by the row bindings.
public final class BindingAdapters {

    // A view's label is what accessibility services read for it.
    public static void bindLabel(View view, String label) {
        view.setContentDescription(label);
    }

    // The drawable behind an image (null: none).
    public static void bindDrawable(ImageView view, Drawable drawable) {
        // Set as the background, stretched to the view, not as the image content.
        view.setBackground(drawable);
    }

    public static void setTextSize(TextView view, float sizePx) {
        // Pixels, so the user's font-size setting does not scale it.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }
}
