// Replaces the support library's FragmentTransaction: a batch of fragment adds/removes run on commit
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final ArrayList<Runnable> mOps = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    FragmentTransaction add(int containerId, Fragment fragment) {
        mOps.add(() -> mManager.add(containerId, fragment));
        return this;
    }

    FragmentTransaction remove(Fragment fragment) {
        mOps.add(() -> mManager.remove(fragment));
        return this;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment) {
        mOps.add(() -> mManager.replace(containerId, fragment));
        return this;
    }

    // Runs the operations at once, in order
    public int commit() {
        // The library runs these later on the main thread.
        for (Runnable op : mOps) {
            op.run();
        }
        mOps.clear();
        return 0;
    }
}
