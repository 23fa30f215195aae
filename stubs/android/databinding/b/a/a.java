// Replaces the data-binding library's generated click callback (callback.OnClickListener).
package android.databinding.b.a;

import android.view.View;

public final class a implements View.OnClickListener {

    public interface a_2 {
        void a(View v);
    }

    private final a_2 listener;

    public a(a_2 listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.a(v);
    }
}
