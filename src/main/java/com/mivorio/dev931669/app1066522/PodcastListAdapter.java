/*
 * Binds each playlist track to a row showing its title, formatted date and a status built from the
 * optional cache control's state and progress for its uri. The current track is highlighted.
 * Clicks and context-menu requests pass the row's adapter position to listeners from the screen.
 * Replacing the playlist or the cache control redraws every row.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

// The episode list of a podcast screen: one row per track with its title, date and playing or cache state;
// a tap selects the episode, a long press opens its context menu
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.EpisodeHolder> {

    public interface EpisodeSelectListener {
        void onEpisodeSelected(int trackIndex);
    }

    public interface ContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex);
    }

    static class EpisodeHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;

        EpisodeHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            date = (TextView) row.findViewById(R.id.date);
            status = (TextView) row.findViewById(R.id.status);
        }
    }

    private final Context context;
    private final EpisodeSelectListener selectListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated once per row; it must contain title, date and status TextViews.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * When null, rows show no status.
     */
    private AudioCacheControl cacheControl;

    public PodcastListAdapter(Context context, EpisodeSelectListener selectListener, ContextMenuListener menuListener,
                              Playlist playlist, AudioCacheService cacheService, int rowLayout) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheControl = cacheService;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because row count, positions and the highlighted row may all change.
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService) {
        setCacheControl(cacheService);
    }

    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final EpisodeHolder holder = new EpisodeHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows moves. During a removal it can
                // be RecyclerView.NO_POSITION (-1), for which getItem returns null.
                selectListener.onEpisodeSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        // Called only for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.date.setText(formatDate(context, item.date));

        // The track's state in the cache (the player's, kept in step by AudioService, or the download's) and the saved position
        String status = "";
        if (cacheControl != null) {
            CacheItem.CacheItemState state = cacheControl.getState(item.uri);
            if (state != null && state != CacheItem.CacheItemState.NONE) {
                // Keeps the enum name's first letter and lowercases the rest with Locale.US, so
                // the text does not vary with the device locale.
                status = state.name().charAt(0) + state.name().substring(1).toLowerCase(Locale.US);
            }
            int progress = cacheControl.getProgress(item.uri);
            // Zero or negative progress adds nothing.
            if (progress > 0) {
                status += " " + TimeFormatter.format(progress);
            }
        }
        // trim drops the leading space when only progress is shown.
        holder.status.setText(status.trim());
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    // A feed date for display; the raw text when it cannot be read
    static String formatDate(Context context, String raw) {
        // FORMAT_ABBREV_ALL abbreviates month names for the device locale. A string DateParser
        // rejects is shown unchanged.
        Date date = DateParser.parseDate(raw);
        return date != null
                ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                : raw;
    }
}
