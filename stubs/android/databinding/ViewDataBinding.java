// Replaces the data-binding library's ViewDataBinding: base of the generated binding classes.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {

    // Layouts included with <include>: none of the app's binding layouts has one.
    public static class IncludedLayouts {
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final View mRoot;
    private boolean rebindPending;
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            executePendingBindings();
        }
    };

    /**
     * Ignores bindingComponent and localFieldCount; only the root is kept.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public abstract void executeBindings();

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    // A change of field fieldId of observed local field localFieldId; true when it needs a rebind.
    public abstract boolean onFieldChange(int localFieldId, int fieldId);

    public View getRoot() {
        return mRoot;
    }

    // Collects the views of a binding layout: the root tagged "layout/<name>_0", views tagged
    // "binding_N", and views whose id viewsWithIds maps to a slot.
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, true, bindings, viewsWithIds);
        if (bindings[0] == null) {
            bindings[0] = root;
        }
        return bindings;
    }

    private static void mapBindings(View view, boolean isRoot, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        String name = tag instanceof String ? (String) tag : null;
        int index = -1;
        if (isRoot && name != null && name.startsWith("layout/")) {
            index = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
        } else if (name != null && name.startsWith("binding_")) {
            index = Integer.parseInt(name.substring("binding_".length()));
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), false, bindings, viewsWithIds);
            }
        }
    }

    // Marks the root as holding this binding.
    protected void setRootTag(View root) {
        root.setTag(this);
    }

    // Schedules executeBindings() on the main thread, once for any number of changes.
    protected void requestRebind() {
        if (!rebindPending) {
            rebindPending = true;
            MAIN.post(rebind);
        }
    }

    // Applies pending changes to the views now.
    public void executePendingBindings() {
        rebindPending = false;
        MAIN.removeCallbacks(rebind);
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executePendingBindings();
    }

    // Observers of a binding's variables: none registers with the app's bindings.
    public void notifyPropertyChanged(int fieldId) {
    }

    // Observes a variable for changes (local field 0); the app's view models do not change once bound.
    protected boolean updateRegistration(Object observable) {
        // Registers nothing and always returns false, unlike the library, which observes the value
        // and reports its field changes.
        return false;
    }
}
