/*
 * Shows a playlist in a RecyclerView and keeps each row's cache label in step with the audio cache
 * service. The service is bound while the RecyclerView is in a window and released when it leaves,
 * so cacheService is null before the connection arrives and after detach, and every reader treats
 * null as nothing cached. Status changes from the service are posted to the main looper as a full
 * rebind. The row label and the long-press menu both derive from one cacheState mapping.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and cache state, the current track
 * stands out. A tap goes to the ItemClickListener; a long press opens a context menu that the
 * ItemContextMenuListener fills, and to which the adapter adds the cache entries (groups 11 to 19,
 * the position as item id) that a downloadable track's state allows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
        implements ServiceConnection, View.OnAttachStateChangeListener {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Holds a row's two text views so binding does not search the layout again; the row layout
     * must contain row_title and row_state.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for each row, supplied by the caller.
     */
    private final int rowLayout;
    /**
     * May be null; the adapter then reports zero rows and getItem returns null.
     */
    private Playlist playlist;
    /**
     * Null means rows show no cache state and the menu offers no Delete entry.
     */
    private AudioCacheService cacheService;
    /**
     * Bound to the main looper so the refresh runs on the UI thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is rebound, since no finer change is known.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row RecyclerView layout params without
        // adding it; the RecyclerView adds it itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a row moved since binding reports where
                // it is now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The screen's entries go in first, then the cache entries for the same position.
                contextMenuListener.onItemContextMenu(menu, position);
                addCacheEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Assumes a playlist is set; with none getItemCount is 0, so no bind happens.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The cache_states array is indexed by CacheState ordinal, so it needs one string per
        // constant in declaration order; DOWNLOADED shows the string at DOWNLOADED's ordinal.
        String state = context.getResources().getStringArray(R.array.cache_states)[cacheState(item).ordinal()];
        holder.state.setText(state);
        // An empty string in that array hides the label instead of leaving a blank gap.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        // Non-current rows are reset to transparent because a recycled view keeps its last
        // background.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ThemeAttrs.getColor(context, R.attr.colorControlHighlight) : Color.TRANSPARENT);
    }

    /**
     * An entry at rest (no state, ready or stopped) shows as downloaded while its file is cached,
     * and with no state otherwise.
     */
    private CacheItem.CacheState cacheState(AudioItem item) {
        // With no bound service, or for a track that is not downloadable, the row shows no state.
        if ((cacheService == null) || !item.isDownloadable()) {
            return CacheItem.CacheState.NONE;
        }
        CacheItem cacheItem = cacheService.getItem(item.uri);
        switch (cacheItem.state) {
            case NONE:
            case READY:
            case STOPPED:
                // A stopped entry whose file is cached maps to DOWNLOADED, an uncached one to
                // NONE; any other state, such as DOWNLOADING, passes through unchanged.
                return cacheItem.cached ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
            default:
                return cacheItem.state;
        }
    }

    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Live streams get no cache entries at all.
        if ((item == null) || !item.isDownloadable() || item.streamInfo.isLive()) {
            return;
        }
        // Asked of the service directly, so Delete depends on the file being present whatever the
        // state: a paused track with a cached file gets Resume, Stop, Restart and Delete.
        boolean cached = (cacheService != null) && cacheService.isCached(item.uri);
        switch (cacheState(item)) {
            case QUEUED:
            case DOWNLOADING:
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                break;
            case PLAYING:
            case STREAMING:
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                break;
            case PAUSED:
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                break;
            default:
                // A track at rest offers Play when cached, otherwise Download and play plus
                // Download.
                if (cached) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                break;
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * The cache service is bound while the list is on screen, and the rows follow its changes.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registering first means later attach and detach events bind and unbind the service; if
        // already attached no such event will come, so bind now.
        recyclerView.addOnAttachStateChangeListener(this);
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(this);
        // Releases the service only if it was bound for the current attachment.
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            onViewDetachedFromWindow(recyclerView);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // The connection arrives later in onServiceConnected, so rows bound before then show no
        // state.
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Clearing the listener stops the service posting refreshes to this adapter.
        if (cacheService != null) {
            cacheService.setListener(null);
            cacheService = null;
        }
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Works only for a service in this process whose binder is a ServiceBinder.
        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheService.setListener(new CacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String fromURI, CacheItem.CacheState status) {
                // The cache sync task changes states off the main thread.
                handler.post(refresh);
            }
        });
        // Rebinds all rows now that cache states can be read.
        notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Rows keep their last labels until the next rebind, which then shows no state.
        cacheService = null;
    }
}
