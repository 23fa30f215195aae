// Replaces the support library's PagerAdapter: supplies the pages of a ViewPager
package android.support.v4.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private DataSetObserver mObserver;

    public abstract int getCount();

    public void startUpdate(ViewGroup container) { }

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    // The page now shown
    public void setPrimaryItem(ViewGroup container, int position, Object object) { }

    public void finishUpdate(ViewGroup container) { }

    public abstract boolean isViewFromObject(View view, Object object);

    // Where a page object moved after a data change, or POSITION_NONE to drop it
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        if (mObserver != null) {
            mObserver.onChanged();
        }
    }

    /**
     * Holds one observer, where the library keeps a set of them.
     */
    void setObserver(DataSetObserver observer) {
        mObserver = observer;
    }
}
