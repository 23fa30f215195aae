// Replaces the support library's Loader: loads data for a LoaderManager and delivers it to its listener
package android.support.v4.content;

import android.content.Context;

public class Loader<D> {
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    protected final Context mContext;
    private int mId;
    private OnLoadCompleteListener<D> mListener;

    public Loader(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        mId = id;
        mListener = listener;
    }

    public int getId() {
        return mId;
    }

    public void deliverResult(D data) {
        if (mListener != null) {
            mListener.onLoadComplete(this, data);
        }
    }

    public void startLoading() {
        onStartLoading();
    }

    // Stops delivering and lets the loader free its data
    public void reset() {
        mListener = null;
        onReset();
    }

    protected void onStartLoading() { }

    protected void onReset() { }
}
