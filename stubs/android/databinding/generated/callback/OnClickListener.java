// Replaces the data-binding library's generated click callback (callback.OnClickListener).
package android.databinding.generated.callback;

import android.view.View;

/**
 * Unlike the generated callback, no source id reaches the listener.
 */
public final class OnClickListener implements View.OnClickListener {

    public interface Listener {
        void _internalCallbackOnClick(View v);
    }

    private final Listener listener;

    public OnClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener._internalCallbackOnClick(v);
    }
}
