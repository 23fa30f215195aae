/*
 * Binding for a layout whose only bound view is a LinearLayout root. It stores nine variables and
 * tracks five observable slots with dirty bits. executeBindings only clears the mask and writes
 * nothing to the view, so stored values and field-change bits affect only what hasPendingBindings
 * reports.
 */
package com.mivorio.dev931669.app1066522.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev931669.app1066522.ItemListener;
import com.mivorio.dev931669.app1066522.ItemViewModel;

public final class ContainerBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    public final LinearLayout container;
    private ViewDataBinding parentBinding;
    private ItemViewModel viewModel;
    private ItemListener listener;
    private String label;
    private ObservableInt observableCount;
    private ObservableInt observableProgress;
    private ObservableBoolean observableVisible;
    /**
     * Starts at -1, all bits set, until the constructor's invalidateAll sets it to 512. Bits 1 to
     * 16 come from the five observable slots.
     */
    private long dirtyFlags = -1;
    private int iconResId;
    private int textResId;

    public ContainerBinding(DataBindingComponent bindingComponent, View root) {
        // The 5 is the count of local observable slots, matching cases 0 to 4 in onFieldChange.
        super(bindingComponent, root, 5);
        // mapBindings returns a one-slot array. Slot 0 is the root LinearLayout, and its tag is
        // cleared right after.
        this.container = (LinearLayout) mapBindings(bindingComponent, root, 1, includes, viewsWithIds)[0];
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    static {
        includes = null;
        viewsWithIds = null;
    }

    /**
     * Discards every pending bit without reading it. No view depends on any variable here, so a
     * pass changes nothing on screen.
     */
    @Override
    public final void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    /**
     * Sets only bit 512 and requests a pass. Since that pass writes nothing, the only visible
     * effect is that hasPendingBindings returns true until it runs.
     */
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 512;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Each recognised id only stores its value: no dirty bit is set and no rebind is requested.
     * Ids 53 and 14 unbox an Integer, so null throws NullPointerException. An unknown id returns
     * false.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        if (8 == variableId) {
            this.viewModel = (ItemViewModel) variable;
        } else if (33 == variableId) {
            this.observableVisible = (ObservableBoolean) variable;
        } else if (36 == variableId) {
            this.parentBinding = (ViewDataBinding) variable;
        } else if (39 == variableId) {
            this.observableProgress = (ObservableInt) variable;
        } else if (4 == variableId) {
            this.observableCount = (ObservableInt) variable;
        } else if (11 == variableId) {
            this.label = (String) variable;
        } else if (53 == variableId) {
            this.iconResId = ((Integer) variable).intValue();
        } else if (14 == variableId) {
            this.textResId = ((Integer) variable).intValue();
        } else if (49 != variableId) {
            return false;
        } else {
            this.listener = (ItemListener) variable;
        }
        return true;
    }

    /**
     * Slots 0 to 4 each accept only property id 0, setting bits 1, 2, 4, 8 and 16 in that order.
     * Any other slot or property id returns false.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeViewModel(fieldId);
            case 1:
                return onChangeVisible(fieldId);
            case 2:
                return onChangeProgress(fieldId);
            case 3:
                return onChangeCount(fieldId);
            case 4:
                return onChangeListener(fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeViewModel(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        return true;
    }

    private boolean onChangeVisible(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        return true;
    }

    private boolean onChangeProgress(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 4;
        }
        return true;
    }

    private boolean onChangeCount(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 8;
        }
        return true;
    }

    private boolean onChangeListener(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 16;
        }
        return true;
    }
}
