/*
 * Holds references to a player layout's views: a DrawerLayout root, a CoordinatorLayout, a
 * background image, banner views, an ad container, and ViewStubProxy wrappers for the app-bar and
 * music-controls stubs. It declares no variables, so the only dirty state is the single bit set by
 * invalidateAll. executeBindings clears that bit and runs the bindings of any stub that has
 * already been inflated with one.
 */
package com.mivorio.dev931669.app1066522.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev931669.app1066522.R;

public final class PlayerFragmentBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    private long dirtyFlags = -1;

    public PlayerFragmentBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 means no local observable slots, which is why onFieldChange always returns false.
        super(bindingComponent, root, 0);
        // Ten slots. Slots 0 and 1 are the tagged drawer and coordinator views, whose tags are
        // cleared below. viewsWithIds maps ids to slots 2 to 9 for the untagged views.
        Object[] bindings = mapBindings(bindingComponent, root, 10, includes, viewsWithIds);
        this.appBarStub = new ViewStubProxy((ViewStub) bindings[3]);
        // Links each proxy back to this binding as the binding that contains the stub.
        this.appBarStub.mContainingBinding = this;
        this.backgroundImage = (ImageView) bindings[2];
        this.bannerAdStaticContainer = (FrameLayout) bindings[8];
        this.bannerDivider = (View) bindings[7];
        this.bannerScrim = (View) bindings[6];
        this.bannerScrimStart = (Space) bindings[5];
        this.contentAdLayout = (LinearLayout) bindings[9];
        this.drawerLayout = (DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((ViewStub) bindings[4]);
        this.musicControlsStub.mContainingBinding = this;
        setRootTag(root);
        invalidateAll();
    }

    static {
        includes = null;
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.background_image, 2);
        viewsWithIds.put(R.id.app_bar, 3);
        viewsWithIds.put(R.id.music_controls, 4);
        viewsWithIds.put(R.id.bannerScrimStart, 5);
        viewsWithIds.put(R.id.bannerScrim, 6);
        viewsWithIds.put(R.id.bannerDivider, 7);
        viewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        viewsWithIds.put(R.id.contentAdLayout, 9);
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
        // mViewDataBinding stays null until the stub is inflated into a layout that has a binding,
        // so a stub not yet inflated is skipped.
        if (this.appBarStub.mViewDataBinding != null) {
            executeBindingsOn(this.appBarStub.mViewDataBinding);
        }
        if (this.musicControlsStub.mViewDataBinding != null) {
            executeBindingsOn(this.musicControlsStub.mViewDataBinding);
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only bit this class uses.
            this.dirtyFlags = 1;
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
     * No variables exist, so every id is reported as accepted and nothing is stored.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable) {
        return true;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }
}
