// Replaces the data-binding library's generated long-click callback (callback.OnLongClickListener).
package android.databinding.generated.callback;

import android.view.View;

/**
 * Unlike the generated callback, the listener gets neither a source id nor the view.
 */
public final class OnLongClickListener implements View.OnLongClickListener {

    public interface Listener {
        boolean _internalCallbackOnLongClick();
    }

    private final Listener listener;

    public OnLongClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        return listener._internalCallbackOnLongClick();
    }
}
