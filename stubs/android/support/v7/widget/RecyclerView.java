// Replaces the support library's RecyclerView: a vertical list with one row view per adapter item, scrolled by drag
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps one bound row view for each adapter item and stacks them top to bottom, whatever the
 * layout manager. The library's class binds only the rows near the screen and recycles the rest.
 * Scrolling is a clamped scrollTo driven by finger drags, with no fling after release.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;
        final Rect mOffsets = new Rect();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        // Rebuilds the rows from the adapter's current items
        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.bindRows();
            }
        }

        /**
         * Rebinds the row at once, where the library's version defers the rebind to the next
         * layout pass; a position outside the rows is ignored.
         */
        public final void notifyItemChanged(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.bindRow(position);
            }
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
    }

    public static class State { }

    // Extra room around each row
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) { }
    }

    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();
    private final State mState = new State();
    private final int mTouchSlop;
    private Adapter mAdapter;
    private int mContentHeight;
    private int mPendingScrollPosition = NO_POSITION;
    private float mLastY;
    private boolean mDragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        removeAllViews();
        mHolders.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        bindRows();
    }

    // Rows are measured one by one anyway
    public void setHasFixedSize(boolean hasFixedSize) { }

    /**
     * Only links the manager so that scrollToPosition and visibility queries work; layout stays
     * vertical here, while the library hands measuring and placement to the manager.
     */
    public void setLayoutManager(LayoutManager layout) {
        layout.mRecyclerView = this;
        requestLayout();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        mDecorations.add(decoration);
        requestLayout();
    }

    // One holder per item: kept and bound again when its view type is unchanged, else created anew
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            if (i >= mHolders.size() || mHolders.get(i).mItemViewType != type) {
                ViewHolder holder = mAdapter.onCreateViewHolder(this, type);
                holder.mItemViewType = type;
                if (i < mHolders.size()) {
                    removeViewAt(i);
                    mHolders.set(i, holder);
                } else {
                    mHolders.add(holder);
                }
                addView(holder.itemView, i);
            }
            mHolders.get(i).mPosition = i;
            mAdapter.onBindViewHolder(mHolders.get(i), i);
        }
        while (mHolders.size() > count) {
            mHolders.remove(mHolders.size() - 1).mPosition = NO_POSITION;
            removeViewAt(mHolders.size());
        }
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    void bindRow(int position) {
        if (position >= 0 && position < mHolders.size()) {
            mAdapter.onBindViewHolder(mHolders.get(position), position);
        }
    }

    void scrollToRow(int position) {
        mPendingScrollPosition = position;
        requestLayout();
    }

    int firstCompletelyVisibleRow() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return i;
            }
        }
        return NO_POSITION;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int total = getPaddingTop() + getPaddingBottom();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < mHolders.size(); i++) {
            ViewHolder holder = mHolders.get(i);
            Rect offsets = holder.mOffsets;
            offsets.setEmpty();
            for (ItemDecoration decoration : mDecorations) {
                Rect r = new Rect();
                decoration.getItemOffsets(r, holder.itemView, this, mState);
                offsets.left += r.left;
                offsets.top += r.top;
                offsets.right += r.right;
                offsets.bottom += r.bottom;
            }
            View child = holder.itemView;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight()
                            + lp.leftMargin + lp.rightMargin + offsets.left + offsets.right, lp.width),
                    getChildMeasureSpec(unspecified, 0, lp.height));
            total += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + offsets.top + offsets.bottom;
        }
        mContentHeight = total;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(total, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < mHolders.size(); i++) {
            ViewHolder holder = mHolders.get(i);
            View child = holder.itemView;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin + holder.mOffsets.left;
            top += lp.topMargin + holder.mOffsets.top;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + lp.bottomMargin + holder.mOffsets.bottom;
        }
        // A pending scrollToPosition puts that row at the top
        int y = getScrollY();
        if (mPendingScrollPosition != NO_POSITION && !mHolders.isEmpty()) {
            y = getChildAt(Math.min(mPendingScrollPosition, mHolders.size() - 1)).getTop() - getPaddingTop();
            mPendingScrollPosition = NO_POSITION;
        }
        scrollToClamped(y);
    }

    private void scrollToClamped(int y) {
        scrollTo(0, Math.max(0, Math.min(y, mContentHeight - getHeight())));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mContentHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mLastY) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    // A vertical drag scrolls the rows
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                if (!mDragging && Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    scrollToClamped(getScrollY() - (int) dy);
                    mLastY = ev.getY();
                }
                break;
            // Lifting the finger ends the scroll where it is; the library's version keeps flinging
            // with the release velocity.
            default:
                mDragging = false;
        }
        return true;
    }
}
