// Replaces the support library's LoaderManager: starts an activity's loaders and hands their results to the callbacks
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<Loader<?>> mLoaders = new SparseArray<>();
    private final SparseArray<LoaderCallbacks<?>> mCallbacks = new SparseArray<>();

    LoaderManager() { }

    // Creates and starts the loader with this id, unless it already exists
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        Loader<D> loader = (Loader<D>) mLoaders.get(id);
        // An existing loader keeps its first callbacks and delivers nothing now, while the library
        // redelivers its data.
        if (loader == null) {
            loader = callback.onCreateLoader(id, args);
            loader.registerListener(id, callback::onLoadFinished);
            mLoaders.put(id, loader);
            mCallbacks.put(id, callback);
            loader.startLoading();
        }
        return loader;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void destroy() {
        for (int i = 0; i < mLoaders.size(); i++) {
            Loader loader = mLoaders.valueAt(i);
            ((LoaderCallbacks) mCallbacks.valueAt(i)).onLoaderReset(loader);
            loader.reset();
        }
        mLoaders.clear();
        mCallbacks.clear();
    }
}
