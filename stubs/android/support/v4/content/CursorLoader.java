// Replaces the support library's CursorLoader: queries a content provider and queries again when its data changes
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends Loader<Cursor> {
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLoad = this::load;
    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.removeCallbacks(mLoad);
            mHandler.post(mLoad);
        }
    };
    private Cursor mCursor;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    // The query runs on the main looper after the caller returns, as a posted task
    @Override
    protected void onStartLoading() {
        mHandler.post(mLoad);
    }

    // Queries, watches the new cursor (the provider's notification uri) and closes the old one once delivered
    private void load() {
        // The query runs on the main thread; the library runs it in the background.
        Cursor cursor = mContext.getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
        if (cursor != null) {
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
        }
        Cursor old = mCursor;
        mCursor = cursor;
        deliverResult(cursor);
        release(old);
    }

    private void release(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(mObserver);
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        mHandler.removeCallbacks(mLoad);
        release(mCursor);
        mCursor = null;
    }
}
