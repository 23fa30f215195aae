/*
 * Binds an event row to an ItemViewModel and an ItemListener. The row has a title, a start-time
 * text, an end text that shows the description, and an icon. Setters and onChangeViewModel set
 * bits in the dirtyFlags mask. executeBindings takes a snapshot of the bits, clears them, computes
 * only the affected values and writes them to the views. The start time is formatted relative to
 * the clock at bind time, so it only changes when a pass runs with its bits set. A full rebind
 * attaches the click and long-click listeners, which forward to the view model together with the
 * current listener.
 */
package com.mivorio.dev931669.app1066522.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.databinding.generated.callback.OnLongClickListener;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev931669.app1066522.DateParser;
import com.mivorio.dev931669.app1066522.ItemListener;
import com.mivorio.dev931669.app1066522.ItemViewModel;
import com.mivorio.dev931669.app1066522.R;

import java.util.Date;

public final class EventItemBinding extends ViewDataBinding implements OnClickListener.Listener, OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    public final Guideline guideline;
    public final TextView startTimeText;
    public final TextView endTimeText;
    public final ImageView iconImage;
    private EventItemBinding parentBinding;
    public final ConstraintLayout root;
    public final TextView titleText;
    private ItemViewModel viewModel;
    private ItemListener listener;
    private long dirtyFlags = -1;
    private int textResId;
    private final View.OnLongClickListener longClickListener;
    private final View.OnClickListener clickListener;

    static {
        includes = null;
        // The guideline carries no binding tag, so viewsWithIds points mapBindings to it by id at
        // slot 5. Unlike the other views, its tag is left alone.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.guideline, 5);
    }

    public EventItemBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 is the count of local observable slots, matching the two cases in onFieldChange.
        super(bindingComponent, root, 2);
        Object[] bindings = mapBindings(bindingComponent, root, 6, includes, viewsWithIds);
        this.guideline = (Guideline) bindings[5];
        this.startTimeText = (TextView) bindings[4];
        this.startTimeText.setTag(null);
        this.endTimeText = (TextView) bindings[3];
        this.endTimeText.setTag(null);
        this.iconImage = (ImageView) bindings[1];
        this.iconImage.setTag(null);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        setRootTag(root);
        // Both listeners are created once. They are attached to the root only on a full rebind
        // (bit 1024).
        this.longClickListener = new OnLongClickListener(this);
        this.clickListener = new OnClickListener(this);
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Copying and zeroing the mask under the lock means changes made during this pass set bits
        // for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ItemViewModel viewModel = this.viewModel;
        String startTime;
        int endTimeTextVisibility;
        CharSequence title;
        CharSequence description;
        ItemViewModel.Images.Request icon;
        int startTimeTextVisibility;
        // 2033 is 1024+512+256+128+64+32+16+1: a full rebind, a new view model, or any tracked
        // property. Bit 8 (listener) is excluded because nothing in this block reads it.
        if ((2033 & dirtyFlags) != 0) {
            Date startDate;
            // 1537 is 1024+512+1, where 512 comes from property id 3. A null view model or null
            // date leaves the text null. Otherwise the date is formatted against new Date() taken
            // at this moment.
            if ((dirtyFlags & 1537) != 0 && viewModel != null && (startDate = viewModel.getDate()) != null) {
                startTime = DateParser.formatRelative(startDate, new Date());
            } else {
                startTime = null;
            }
            // 1089 is 1024+64+1, where 64 comes from property id 10. The end text shows only when
            // the description is non-null and non-empty, so "" gives GONE.
            long endVisibilityFlags = dirtyFlags & 1089;
            if (endVisibilityFlags != 0) {
                CharSequence endDate;
                boolean endDateVisible = viewModel != null && (endDate = viewModel.getDescription()) != null && !"".equals(endDate.toString());
                if (endVisibilityFlags != 0) {
                    // Records the chosen branch in the local mask: 16384 for visible, 8192 for
                    // hidden.
                    dirtyFlags |= endDateVisible ? 16384 : 8192;
                }
                if (endDateVisible) {
                    endTimeTextVisibility = View.VISIBLE;
                } else {
                    endTimeTextVisibility = View.GONE;
                }
            } else {
                // A placeholder. It is applied only under the same 1089 mask, which is clear on
                // this path.
                endTimeTextVisibility = View.VISIBLE;
            }
            // 1281 is 1024+256+1, where 256 comes from property id 38. Visibility depends only on
            // whether getDate is non-null, separately from the text, which uses mask 1537.
            long startVisibilityFlags = dirtyFlags & 1281;
            if (startVisibilityFlags != 0) {
                boolean startDateVisible = viewModel != null && viewModel.getDate() != null;
                if (startVisibilityFlags != 0) {
                    dirtyFlags |= startDateVisible ? 4096 : 2048;
                }
                if (startDateVisible) {
                    startTimeTextVisibility = View.VISIBLE;
                } else {
                    startTimeTextVisibility = View.GONE;
                }
            } else {
                // A placeholder. It is applied only under mask 1281, which is clear on this path.
                startTimeTextVisibility = View.VISIBLE;
            }
            // 1057 is 1024+32+1, where 32 comes from property id 28.
            title = (dirtyFlags & 1057) != 0 && viewModel != null ? viewModel.getTitle() : null;
            // 1153 is 1024+128+1, where 128 comes from property id 22. The description fills
            // endTimeText.
            description = (dirtyFlags & 1153) != 0 && viewModel != null ? viewModel.getDescription() : null;
            // 1041 is 1024+16+1, where 16 comes from property id 2. The icon request takes the
            // view model's background colour as its fallbackColor.
            if ((dirtyFlags & 1041) != 0) {
                int backgroundColor;
                if (viewModel != null) {
                    backgroundColor = viewModel.backgroundColor;
                    icon = viewModel.iconRequest(viewModel.getImage());
                } else {
                    icon = null;
                    backgroundColor = 0;
                }
                if (icon != null) {
                    icon.fallbackColor = backgroundColor;
                }
            } else {
                icon = null;
            }
        } else {
            startTime = null;
            icon = null;
            title = null;
            description = null;
            startTimeTextVisibility = View.VISIBLE;
            endTimeTextVisibility = View.VISIBLE;
        }
        if ((1281 & dirtyFlags) != 0) {
            this.startTimeText.setVisibility(startTimeTextVisibility);
        }
        if ((1537 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.startTimeText, startTime);
        }
        if ((1089 & dirtyFlags) != 0) {
            this.endTimeText.setVisibility(endTimeTextVisibility);
        }
        if ((1153 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.endTimeText, description);
        }
        if ((1041 & dirtyFlags) != 0) {
            ItemViewModel.loadImage(this.iconImage, icon);
        }
        // Runs only on a full rebind, because the listeners read the view model and listener
        // fields when an event fires.
        if ((1024 & dirtyFlags) != 0) {
            this.root.setOnClickListener(this.clickListener);
            this.root.setOnLongClickListener(this.longClickListener);
        }
        if ((1057 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.titleText, title);
        }
    }

    /**
     * Replaces pending bits with 1024 alone. All seven apply masks include 1024, so the next pass
     * refreshes every view.
     */
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1024;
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
     * Ids 8 and 49 set a bit and request a rebind. Bit 8 is in no apply mask, so a new listener
     * refreshes no view. Id 14 unboxes, so null throws NullPointerException. Any other id returns
     * false.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        if (8 == variableId) {
            ItemViewModel viewModel = (ItemViewModel) variable;
            updateRegistration(viewModel);
            this.viewModel = viewModel;
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            notifyPropertyChanged(8);
            super.requestRebind();
            return true;
        } else if (36 == variableId) {
            this.parentBinding = (EventItemBinding) variable;
            return true;
        } else if (14 == variableId) {
            this.textResId = ((Integer) variable).intValue();
            return true;
        } else if (49 != variableId) {
            return false;
        } else {
            this.listener = (ItemListener) variable;
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            notifyPropertyChanged(49);
            super.requestRebind();
            return true;
        }
    }

    /**
     * Local slot 0 goes to view-model property changes and slot 1 to onChangeSecondary. The return
     * value reports whether a dirty bit was set.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeViewModel(fieldId);
            case 1:
                return onChangeSecondary(fieldId);
            default:
                return false;
        }
    }

    /**
     * Maps property ids to bits by what they feed: 0 to 1 (everything), 2 to 16 (icon), 28 to 32
     * (title), 10 to 64 (end visibility), 22 to 128 (end text), 38 to 256 (start visibility), 3 to
     * 512 (start text).
     */
    private boolean onChangeViewModel(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 2) {
            synchronized (this) {
                this.dirtyFlags |= 16;
            }
            return true;
        } else if (fieldId == 28) {
            synchronized (this) {
                this.dirtyFlags |= 32;
            }
            return true;
        } else if (fieldId == 10) {
            synchronized (this) {
                this.dirtyFlags |= 64;
            }
            return true;
        } else if (fieldId == 22) {
            synchronized (this) {
                this.dirtyFlags |= 128;
            }
            return true;
        } else if (fieldId == 38) {
            synchronized (this) {
                this.dirtyFlags |= 256;
            }
            return true;
        } else if (fieldId != 3) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 512;
            }
            return true;
        }
    }

    /**
     * Only property id 0 counts. Bit 2 is in no apply mask, so it only affects hasPendingBindings.
     */
    private boolean onChangeSecondary(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        return true;
    }

    /**
     * Reads both fields when the click happens. With no view model the click is ignored. A null
     * listener is passed through unchanged.
     */
    @Override
    public final void _internalCallbackOnClick(View v) {
        ItemViewModel vm = this.viewModel;
        ItemListener pres = this.listener;
        if (vm != null) {
            vm.onClick(v, pres);
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, when there is no view model or no
     * longClickHandler. Otherwise it returns the handler's result for the current listener.
     */
    @Override
    public final boolean _internalCallbackOnLongClick() {
        ItemViewModel vm = this.viewModel;
        ItemListener pres = this.listener;
        if (vm == null || vm.longClickHandler == null) {
            return false;
        }
        return vm.longClickHandler.onLongClick(pres);
    }
}
