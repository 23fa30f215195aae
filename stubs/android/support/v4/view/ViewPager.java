// Replaces the support library's ViewPager: shows the adapter's page for the current item, side by side, swiped horizontally
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the pages the adapter instantiates within the offscreen limit of the current item, and
 * lays page n out at n widths. A page change jumps straight to the new offset instead of
 * animating. A release turns the page by drag distance alone, with no fling velocity as the
 * library uses.
 */
public class ViewPager extends ViewGroup {
    // Scroll states: 0 idle, 1 dragging, 2 settling
    public interface OnPageChangeListener {
        void onPageSelected(int position);

        /**
         * Takes two arguments here; the library's callback also gets the offset in pixels as a
         * third argument.
         */
        void onPageScrolled(int position, float positionOffset);

        void onPageScrollStateChanged(int state);
    }

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final int mTouchSlop;
    private PagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private float mDownX, mDownY;
    private boolean mDragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.setObserver(null);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.setObserver(mObserver);
            populate();
        }
    }

    // Pages kept on each side of the current one
    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /**
     * smoothScroll is ignored: the view always jumps to the page, where the library animates when
     * it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        scrollTo(item * getWidth(), 0);
        if (changed && mListener != null) {
            mListener.onPageSelected(item);
        }
    }

    // Drops the pages the adapter no longer has, moves the others, then refills around the current item
    void dataSetChanged() {
        mAdapter.startUpdate(this);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_NONE) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            } else if (newPos != PagerAdapter.POSITION_UNCHANGED) {
                ii.position = newPos;
            }
        }
        mAdapter.finishUpdate(this);
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        populate();
    }

    private void populate() {
        if (mAdapter == null) {
            return;
        }
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(mAdapter.getCount() - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < start || ii.position > end) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.object = mAdapter.instantiateItem(this, pos);
                ii.position = pos;
                mItems.add(ii);
            }
        }
        ItemInfo current = infoForPosition(mCurItem);
        mAdapter.setPrimaryItem(this, mCurItem, current != null ? current.object : null);
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    // Page n lies at n widths from the left; the view scrolls to the current one
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                child.layout(ii.position * width, 0, (ii.position + 1) * width, b - t);
            }
        }
        if (!mDragging) {
            scrollTo(mCurItem * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfHorizontal(ev);
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        int width = getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfHorizontal(ev);
                if (mDragging && width > 0) {
                    int x = (int) Math.max(0, Math.min(mCurItem * width - dx, (mAdapter.getCount() - 1) * width));
                    scrollTo(x, 0);
                    if (mListener != null) {
                        mListener.onPageScrolled(x / width, (x % width) / (float) width);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Settling is reported and ended at once, because the page snaps into place
                    // without the library's scroll animation.
                    setScrollState(2);
                    // A drag past a third of the page turns it
                    int item = mCurItem;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > Math.max(mTouchSlop, width / 3)) {
                        item += dx < 0 ? 1 : -1;
                    }
                    setCurrentItem(item, true);
                    scrollTo(mCurItem * width, 0);
                    setScrollState(0);
                }
                break;
        }
        return true;
    }

    private void startDragIfHorizontal(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            setScrollState(1);
        }
    }

    private void setScrollState(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
