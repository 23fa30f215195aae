/*
 * Sets up the shared RecyclerView of list screens once in onCreate, after the base activity's
 * setup. It looks up the list, gives it a vertical LinearLayoutManager when the style getter
 * returns 0, pads every row equally when the decoration type is 1, and then attaches the adapter
 * the subclass builds. Later, swapCursor forwards each new cursor to that same adapter.
 */
package com.mivorio.dev931669.app1066522;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

// Base of the list screens: the R.id.recycler list laid out from the screen's layout getters
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    protected RecyclerView recyclerView;

    /**
     * Called once, from onCreate. The adapter must implement FeedListeners, or swapCursor fails
     * with a ClassCastException.
     */
    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * In dp. It is read only when getDecorationType returns 1.
     */
    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Style 0: a vertical list
        if (getLayoutStyle() == 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        // Type 1: spacing around each row
        if (getDecorationType() == 1) {
            // Converts dp to pixels for this screen and rounds the result. For example, 8 dp at
            // density 2.0 gives 16 px.
            final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics()));
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The same offset goes on all four sides, so two neighbouring rows end up
                    // twice the space apart.
                    outRect.set(space, space, space, space);
                }
            });
        }

        recyclerView.setAdapter(createAdapter());
    }

    // Hands the loader's cursor to the list adapter
    protected void swapCursor(Cursor cursor) {
        ((FeedListeners) recyclerView.getAdapter()).swapCursor(cursor);
    }
}
