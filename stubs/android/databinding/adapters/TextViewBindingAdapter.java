// Replaces the data-binding library's TextViewBindingAdapter (android:text binding).
package android.databinding.adapters;

import android.widget.TextView;

public class TextViewBindingAdapter {

    // Sets the text only when it differs, so an unchanged row keeps its layout.
    public static void setText(TextView view, CharSequence text) {
        String value = text == null ? "" : text.toString();
        if (!value.equals(view.getText().toString())) {
            view.setText(text);
        }
    }
}
