// Replaces the data-binding library's generated long-click callback (callback.OnLongClickListener).
package android.databinding.b.a;

import android.view.View;

public final class b implements View.OnLongClickListener {

    public interface a {
        boolean a();
    }

    private final a listener;

    public b(a listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        return listener.a();
    }
}
