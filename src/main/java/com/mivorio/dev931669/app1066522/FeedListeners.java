/*
 * Adapts a cursor of feed entries to a RecyclerView. Each bind reads the row's title, summary,
 * pubdate and thumb columns, turns them into an ItemViewModel through the screen's
 * ItemBindingUtils, and gives the binding both the model and this adapter. Taps and long presses
 * come back through ItemListener, which moves the cursor to the model's position before calling
 * the open or share listener.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// The RSS list adapter: one row per entry of the cursor, in cursor order, built through the screen's ItemBindingUtils.
public class FeedListeners extends RecyclerView.Adapter<FeedListeners.RowHolder> implements ItemListener {

    static final class RowHolder extends RecyclerView.ViewHolder {
        final ViewDataBinding binding;
        /**
         * Set on each bind and null until the first one, which is why the long-press handler
         * checks it.
         */
        ItemViewModel item;

        RowHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    private static final int VIEW_MODEL = 8;
    private static final int LISTENER = 49;

    private final ItemBindingUtils bindingUtils;
    private final ItemOpenListener openListener;
    private final ItemShareListener shareListener;
    private final boolean showMedia;
    private final float imageAspect;
    private Cursor cursor;

    // context: the screen (a MivorioActivity); imageAspect: "width:height" of the thumbnails.
    public FeedListeners(Context context, ItemOpenListener openListener, ItemShareListener shareListener,
            boolean showMedia, String imageAspect) {
        // The context must be a MivorioActivity, and its getItemBindingUtils decides the row
        // layout and model.
        this.bindingUtils = ((MivorioActivity) context).getItemBindingUtils();
        this.openListener = openListener;
        this.shareListener = shareListener;
        this.showMedia = showMedia;
        String[] ratio = imageAspect.split(":");
        // For example, "16:9" gives 16 / 9, about 1.78, and text without a colon throws here.
        this.imageAspect = Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]);
    }

    // Shows the cursor's entries; the old cursor is left to its loader.
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(bindingUtils.inflate(LayoutInflater.from(parent.getContext()), parent));
        holder.binding.executePendingBindings();
        // A binding that already made its row long-clickable keeps its own handling.
        if (!holder.itemView.isLongClickable()) {
            // Rows whose binding has no long press (cards) share on one too.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return holder.item != null && onItemLongClick(holder.item);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Every column read below comes from this row of the shared cursor.
        cursor.moveToPosition(position);
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        // An empty thumb, or media turned off, becomes null, which hides the row's image.
        holder.item = bindingUtils.createViewModel(position,
                cursor.getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getString(cursor.getColumnIndexOrThrow("summary")),
                DateParser.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("pubdate"))),
                showMedia && !TextUtils.isEmpty(thumb) ? thumb : null,
                imageAspect);
        holder.binding.setVariable(VIEW_MODEL, holder.item);
        holder.binding.setVariable(LISTENER, this);
        // Applies the new values now, so a recycled row does not show the previous entry's values
        // for a frame.
        holder.binding.executePendingBindings();
    }

    @Override
    public void onItemClick(ItemViewModel item) {
        // The position comes from the model, so a click after the cursor shrank is dropped when
        // moveToPosition fails.
        if (cursor != null && cursor.moveToPosition(item.position)) {
            openListener.openItem(cursor, item.position);
        }
    }

    @Override
    public boolean onItemLongClick(ItemViewModel item) {
        if (cursor == null || !cursor.moveToPosition(item.position)) {
            return false;
        }
        shareListener.shareItem(cursor, item.position);
        return true;
    }
}
