/*
 * Binds a card item's five views to an ItemViewModel, a label string and an ItemListener held in
 * fields. The setters and the field-change callbacks OR bits into the shared dirtyFlags mask under
 * this object's lock. executeBindings takes a snapshot of that mask and clears it, computes only
 * the values whose input bits are set, then writes them to the views. The constructor ends with
 * invalidateAll, so the first pass also sets the static parts: the card's click listener and both
 * text sizes. Card clicks go through the generated OnClickListener to the view model's onClick,
 * together with the current presenter.
 */
package com.mivorio.dev931669.app1066522.databinding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev931669.app1066522.BindingAdapters;
import com.mivorio.dev931669.app1066522.ColorHelper;
import com.mivorio.dev931669.app1066522.ItemListener;
import com.mivorio.dev931669.app1066522.ItemViewModel;
import com.mivorio.dev931669.app1066522.PaletteColor;
import com.mivorio.dev931669.app1066522.R;
import com.mivorio.dev931669.app1066522.ThemeColors;

public class CardItemBinding extends ViewDataBinding implements OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    public final ImageView icon;
    private CardItemBinding parentBinding;
    private String labelText;
    public final CardView card;
    public final View divider;
    public final TextView titleText;
    public final TextView subtitleText;
    private ItemViewModel viewModel;
    private ItemListener presenter;
    /**
     * Each bit marks one changed input. 1 means the view model was replaced, 2 is set by
     * onChangeSecondary, 4 is labelText, 16 is presenter, and 32 to 512 are single view-model
     * properties. 1024 forces a full rebind. The starting value -1 sets every bit, and the
     * constructor's invalidateAll replaces it with 1024.
     */
    private long dirtyFlags = -1;
    private int imageResId;
    private final View.OnClickListener clickListener;

    public CardItemBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 is the number of local observable slots, which matches the two cases that
        // onFieldChange dispatches on.
        super(bindingComponent, root, 2);
        // mapBindings fills a five-slot array with the layout's tagged views, indexed by binding
        // position. Each view's tag is then cleared after lookup.
        Object[] bindings = mapBindings(bindingComponent, root, 5, includes, viewsWithIds);
        this.icon = (ImageView) bindings[1];
        this.icon.setTag(null);
        this.card = (CardView) bindings[0];
        this.card.setTag(null);
        this.divider = (View) bindings[2];
        this.divider.setTag(null);
        this.titleText = (TextView) bindings[4];
        this.titleText.setTag(null);
        this.subtitleText = (TextView) bindings[3];
        this.subtitleText.setTag(null);
        setRootTag(root);
        // Created once and reused. It is only attached to the card when a pass runs with bit 1024
        // set.
        this.clickListener = new OnClickListener(this);
        invalidateAll();
    }

    static {
        includes = null;
        viewsWithIds = null;
    }

    /**
     * Bit-test pattern: a value is read from the view model only if one of its input bits is set,
     * and a view is written only under the same mask. Values that are not needed keep placeholders
     * that are never applied.
     */
    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Copying and zeroing the mask under the lock means a change that arrives during this pass
        // sets fresh bits for the next pass instead of being wiped out.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ItemViewModel viewModel = this.viewModel;
        String labelText = this.labelText;
        int titleVisibility;
        CharSequence caption;
        PaletteColor cardColor;
        CharSequence title;
        ItemViewModel.Images.Request imageRequest;
        // 2017 is 1024+512+256+128+64+32+1: a full rebind, a new view model, or any tracked
        // view-model property. Bits 4 (label) and 16 (presenter) are excluded because nothing in
        // this block reads them.
        if ((2017 & dirtyFlags) != 0) {
            // 1281 is 1024+256+1. Title visibility is recomputed on a full rebind, a new view
            // model, or a property change that sets bit 256 (property id 35).
            long visibilityFlags = dirtyFlags & 1281;
            if (visibilityFlags != 0) {
                CharSequence captionValue;
                // The title row shows only when the caption is non-null and non-empty. A caption
                // of "" or a null view model gives GONE.
                boolean titleVisible = viewModel != null && (captionValue = viewModel.getCaption()) != null && !"".equals(captionValue.toString());
                if (visibilityFlags != 0) {
                    // Records the chosen branch in the local mask: 4096 for visible, 2048 for
                    // hidden.
                    dirtyFlags |= titleVisible ? 4096 : 2048;
                }
                if (titleVisible) {
                    titleVisibility = View.VISIBLE;
                } else {
                    titleVisibility = View.GONE;
                }
            } else {
                // A placeholder only. The setVisibility call below uses the same 1281 mask, so
                // this value is never applied.
                titleVisibility = View.VISIBLE;
            }
            // 1537 is 1024+512+1, where 512 comes from property id 13. The caption is later
            // written into titleText.
            caption = (dirtyFlags & 1537) != 0 && viewModel != null ? viewModel.getCaption() : null;
            // 1089 is 1024+64+1, where 64 comes from property id 55. Without a view model or
            // palette, cardColor stays null and the icon gets a null drawable.
            if ((dirtyFlags & 1089) != 0 && viewModel != null && viewModel.palette != null) {
                cardColor = viewModel.palette.get(1);
            } else {
                cardColor = null;
            }
            // 1153 is 1024+128+1, where 128 comes from property id 28. The title is later written
            // into subtitleText.
            title = (dirtyFlags & 1153) != 0 && viewModel != null ? viewModel.getTitle() : null;
            // 1057 is 1024+32+1, where 32 comes from property id 2. The image request, its
            // background and its tint are all rebuilt together.
            if ((dirtyFlags & 1057) != 0) {
                ItemViewModel.Images.Request request;
                int backgroundColor;
                if (viewModel != null) {
                    request = viewModel.cardImageRequest(viewModel.getImage());
                    backgroundColor = viewModel.backgroundColor;
                } else {
                    request = null;
                    backgroundColor = 0;
                }
                if (request != null) {
                    request.mode = 1;
                }
                ColorStateList iconTint;
                if (viewModel != null) {
                    Context context = mRoot.getContext();
                    // White on dark backgrounds, black on light ones.
                    int iconColor = ColorHelper.textColor(ColorHelper.isDark(backgroundColor) ? -1 : -16777216);
                    // Pairs the contrast colour with a secondary colour from the theme, resolved
                    // against the root view's context.
                    iconTint = ColorHelper.stateList(iconColor, ThemeColors.secondaryColor(context, iconColor));
                } else {
                    iconTint = null;
                }
                if (request != null) {
                    // The view model's background colour is copied onto the request. The 0
                    // fallback is never copied, because a null view model also means a null
                    // request.
                    request.backgroundColor = backgroundColor;
                }
                if (request != null) {
                    // imageRequest is whatever tint returns, and it is this result that gets
                    // loaded into the icon.
                    imageRequest = request.tint(iconTint);
                } else {
                    imageRequest = null;
                }
            } else {
                imageRequest = null;
            }
        } else {
            imageRequest = null;
            titleVisibility = View.VISIBLE;
            cardColor = null;
            title = null;
            caption = null;
        }
        // 1028 is 1024+4. The label does not depend on the view model, so it is applied outside
        // the 2017 block, to both the icon and the divider.
        if ((dirtyFlags & 1028) != 0) {
            BindingAdapters.bindLabel(this.icon, labelText);
            BindingAdapters.bindLabel(this.divider, labelText);
        }
        if ((dirtyFlags & 1057) != 0) {
            ItemViewModel.loadImage(this.icon, imageRequest);
        }
        if ((dirtyFlags & 1089) != 0) {
            // A missing palette entry, or one whose colour is 0, clears the drawable by passing
            // null.
            BindingAdapters.bindDrawable(this.icon, cardColor != null && cardColor.color != 0 ? new ColorDrawable(cardColor.color) : null);
        }
        // Runs only on a full rebind. The subtitle size is 12 times the display density, so at
        // density 2.0 it is 24 pixels; the title uses the _16dp dimension resource.
        if ((1024 & dirtyFlags) != 0) {
            this.card.setOnClickListener(this.clickListener);
            BindingAdapters.setTextSize(this.titleText, this.titleText.getResources().getDimension(R.dimen._16dp));
            BindingAdapters.setTextSize(this.subtitleText, mRoot.getContext().getResources().getDisplayMetrics().density * 12.0f);
        }
        if ((1281 & dirtyFlags) != 0) {
            this.titleText.setVisibility(titleVisibility);
        }
        if ((1537 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.titleText, caption);
        }
        if ((1153 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.subtitleText, title);
        }
    }

    /**
     * Replaces any pending bits with 1024 alone. Every apply mask in executeBindings includes
     * 1024, so the next pass refreshes every view.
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
     * Ids 8, 11 and 49 set a dirty bit and request a rebind. Ids 36 and 14 only store their value.
     * Any other id returns false.
     */
    @Override
    public final boolean setVariable(int fieldId, Object variable) {
        if (8 == fieldId) {
            ItemViewModel viewModel = (ItemViewModel) variable;
            updateRegistration(viewModel);
            this.viewModel = viewModel;
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            notifyPropertyChanged(8);
            super.requestRebind();
            return true;
        } else if (36 == fieldId) {
            this.parentBinding = (CardItemBinding) variable;
            return true;
        } else if (11 == fieldId) {
            this.labelText = (String) variable;
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            notifyPropertyChanged(11);
            super.requestRebind();
            return true;
        } else if (14 == fieldId) {
            // Unboxes the Integer, so a null value here throws NullPointerException.
            this.imageResId = (Integer) variable;
            return true;
        } else if (49 != fieldId) {
            return false;
        } else {
            this.presenter = (ItemListener) variable;
            synchronized (this) {
                // Bit 16 is in none of executeBindings' masks, so a new presenter refreshes no
                // view. The click handler reads this field when the click happens.
                this.dirtyFlags |= 16;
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
     * Maps property ids to bits by what they feed: 0 to 1 (everything), 2 to 32 (image), 55 to 64
     * (icon colour), 28 to 128 (subtitle text), 35 to 256 (title visibility), 13 to 512 (title
     * text). Any other id returns false.
     */
    private boolean onChangeViewModel(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 2) {
            synchronized (this) {
                this.dirtyFlags |= 32;
            }
            return true;
        } else if (fieldId == 55) {
            synchronized (this) {
                this.dirtyFlags |= 64;
            }
            return true;
        } else if (fieldId == 28) {
            synchronized (this) {
                this.dirtyFlags |= 128;
            }
            return true;
        } else if (fieldId == 35) {
            synchronized (this) {
                this.dirtyFlags |= 256;
            }
            return true;
        } else if (fieldId != 13) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 512;
            }
            return true;
        }
    }

    /**
     * Only property id 0 counts. Bit 2 is in none of executeBindings' masks, so it only makes
     * hasPendingBindings return true.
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
     * presenter is passed through unchanged.
     */
    @Override
    public final void _internalCallbackOnClick(View v) {
        ItemViewModel vm = this.viewModel;
        ItemListener pres = this.presenter;
        if (vm != null) {
            vm.onClick(v, pres);
        }
    }
}
