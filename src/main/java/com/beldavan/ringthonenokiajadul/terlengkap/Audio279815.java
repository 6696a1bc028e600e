/*
 * Runs a playlist screen that shows tracks in a RecyclerView and controls playback by sending
 * intents to a bound AudioService. The service's STATE_CHANGED, POSITION_CHANGED and other
 * broadcasts drive the seek bar, time labels, title and play/pause buttons. Expandable playlists
 * are loaded or expanded by Audio279815_PlaylistManager, which hands the result back through its
 * static current playlist and a PLAYLIST_* broadcast; the activity then adopts that list and keeps
 * the service's copy in step. Shuffle and repeat modes live in shared preferences and are mirrored
 * onto the local and service playlists. A track's context menu can set it as a ringtone,
 * notification or alarm sound after permission checks, share it, manage cached downloads, or open
 * a track-info dialog filled by background tasks.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavan.ringthonenokiajadul.terlengkap.AudioService.PlaybackState;
import com.beldavan.ringthonenokiajadul.terlengkap.CacheItem.CacheState;
import com.beldavan.ringthonenokiajadul.terlengkap.Playlist.RepeatMode;
import com.beldavan.ringthonenokiajadul.terlengkap.Playlist.ShuffleMode;
import com.beldavan.ringthonenokiajadul.terlengkap.Playlist.Source;
import com.beldavan.ringthonenokiajadul.terlengkap.Playlist.Trigger;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both row callbacks of PlaylistAdapter,
 * which is why refreshPlaylistView passes this activity to the adapter constructor more than once.
 * Receivers and the player binding only exist between onStart and onStop, so every callback below
 * assumes that window.
 */
public class Audio279815 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Registered in onStart for the five AudioService broadcast actions and unregistered in
     * onStop. Every broadcast is ignored unless this screen's playlist is the one the service
     * holds, so a service playing some other list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // isPlayingPlaylist needs a bound service and a local playlist that matches the
            // service's list. Broadcasts that arrive before onServiceConnected has run are
            // therefore dropped.
            if (isPlayingPlaylist()) {
                if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateStr = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.STATE");
                    int playerType = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so the service must
                    // always send a valid PlaybackState name.
                    PlaybackState state = PlaybackState.valueOf(stateStr);

                    switch (state) {
                        case Stopped:
                            // onStop sets seekBar to null, so the view is looked up again before
                            // its progress is reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            showCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            // The blink runnable may have left the label INVISIBLE on its last
                            // tick. The blinker is stopped and the label is forced visible so
                            // the reset "0:00" can be seen.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only when it holds something other than the
                            // no_track string. For example, if statusText is "no track", it stays
                            // on screen after a stop; if statusText is an error message or a track
                            // name, the title becomes empty.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // nothing
                            } else {
                                showTrackTitle("");
                            }

                            break;

                        // The title shows the service's now-playing text as soon as preparation
                        // starts. updatePlayPauseButtons(true) switches to the pause button while
                        // the track loads.
                        case Preparing:
                            if (audioService != null) {
                                showTrackTitle(audioService.getNowPlayingText());
                            }

                            // The pause button appears only if isPlayingPlaylist is also true
                            // inside updatePlayPauseButtons. Here that always holds, because the
                            // enclosing check already passed.
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            showCurrentTime("0:00");
                            break;

                        // updateSeekBar rereads duration and position from the service and posts
                        // progressUpdater once a second while playing. Entering Playing therefore
                        // restarts the periodic refresh that stopped on pause.
                        case Playing:
                            shouldUpdateSeekBar();
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused only swaps back to the play button and starts the blinker. The
                        // seek bar keeps its last position because progressUpdater stops reposting
                        // once isPlaying is false.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows. recyclerView is set in onCreate, which
                    // always runs before onStart registers this receiver, so it is used here
                    // without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    syncCache();
                } else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // The position is in the same units as the seek bar maximum that updateSeekBar
                    // took from getDuration. The same number sets the bar and, through TimeFormat,
                    // the current-time label.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        isLoggingEnabled();
                    }
                } else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    shouldShowNowPlayingText();
                    String text = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text is shown as the no_track string, never as a blank
                    // title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Don't replace status info with info about next track.
                        text = "";
                    }
                    showTrackTitle(text);
                } else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // nothing to do
                } else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR".equals(intentAction)) {
                    // Error text replaces the title and is also stored in statusText by
                    // showTrackTitle. A later Stopped broadcast will then clear it, because it
                    // differs from no_track.
                    String message = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.ERROR_MESSAGE");

                    if (message != null) {
                        showTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles results from Audio279815_PlaylistManager. The playlist itself is not carried in the
     * intent. It is read from the manager's static getCurrentPlaylist at the moment the broadcast
     * arrives, so LOADED and EXPANDED must be handled before anything else replaces that static
     * value.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // This is computed before playlist is replaced. The service counts as playing this
                // screen's list if it has no playlist at all or its list matches the old local
                // one. Computed after the swap, it would compare against the new list instead.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes come from shared preferences, not from the loaded file, so the user's
                // latest choice overrides whatever the saved playlist held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio279815_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist copies the service's current track index and playback
                    // state onto the new list before the service receives it. This way the
                    // highlighted row stays on the track that is actually playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load, the adopted list, which now carries the preference modes and
                    // the synced index, is written back through the manager's SAVE action.
                    savePlaylist();

                    // This applies only when the service was on this screen's list: it is pointed
                    // at the new instance and its start index is reset to 0.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldUpdateSeekBar();
                    updateSeekBar();
                    isLoggingEnabled();

                    // When the service is already paused, the time label blinks once the list is
                    // shown.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                    isCacheSyncEnabled();
                }
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When loading fails, the list is rebuilt from the resource arrays through
                // expandPlaylist. That starts the refresh spinner and later produces
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // nothing to do
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. It also skips
                // the seek bar and blinker refresh.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio279815_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheSyncEnabled();
                }

                // The spinner that expandPlaylist started is stopped whether or not a playlist
                // came back.
                hideRefreshAction();
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra key uses the PlaylistManager prefix without the activity name,
                // unlike the action strings. Both sides must use exactly this key.
                String statusStr = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect, which is to stop the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // nothing to do
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR".equals(intentAction)) {
                // nothing to do
            }
        }
    }

    /**
     * Reconciles, on a worker thread, each playlist item's entry in AudioCacheService with the
     * cache files on disk and with the service's playback state. It returns whether any entry
     * changed, so onPostExecute redraws only when needed. owner must be assigned before execute,
     * because every field access goes through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio279815 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean keepCached = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    // When the service plays a different list, serviceCurrentTrack becomes
                    // AudioItem.empty(). isSameTrack below is then false for every item instead of
                    // matching a track from another list.
                    boolean serviceIsPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem serviceCurrentTrack = serviceIsPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();

                    // isCancelled is checked on every item, so the cancel(true) in onStop ends the
                    // loop after the current item.
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem audioItem = owner.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isServiceCurrentTrack = audioItem.isSameTrack(serviceCurrentTrack);

                            // Only items that already have a cache entry get their cached flag and
                            // status corrected. Items without one skip straight to the
                            // current-track check below.
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // The cached file may have been removed.
                                if (cacheItem.cached && !(keepCached && owner.isCached(uri))) {
                                    // The cached flag is cleared unless keepCached is on and the
                                    // file still exists. For example, keepCached true with the
                                    // file present keeps the flag; keepCached false clears it even
                                    // when the file exists.
                                    owner.cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // QUEUED items are downloaded only when autoDownload is on and the
                                // item is remote and not live. The two false arguments match the
                                // non-autoplay download used by context group 12.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                        owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is reset to STOPPED on any track
                                    // that is not the service's current track of this list. This
                                    // removes marks left over from an earlier track or another
                                    // list.
                                    if (!serviceIsPlayingPlaylist || !isServiceCurrentTrack) {
                                        owner.cacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // This step runs whether or not the item had a cache entry. The
                            // current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and is left alone when stopped.
                            if (serviceIsPlayingPlaylist && isServiceCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only stale cached flags are corrected.
                    // Playback statuses stay as they were.
                    int playlistSize = owner.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (owner.cacheService.hasItem(uri) && owner.cacheService.getItem(uri).cached
                                    && !(keepCached && owner.isCached(uri))) {
                                owner.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the untyped AsyncTask passes an Object to onPostExecute,
            // which unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // onPostExecute runs on the main thread. The redraw is skipped after cancellation,
            // when nothing changed, or when the list view is gone.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; it is used only to decide whether the parent activity is reachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Builds the share text for one item. A titled item gives the title, then any album, artist
     * and year in parentheses, then the uri when showsUri is true. An untitled item gives the bare
     * uri. Example: title "Intro", no album, artist "Band", year "1999" gives "Intro (Band,
     * 1999)", which is then wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            // The assignment inside the condition makes message the title, so the appends below
            // build on it.
            if ((message = item.title) != null && message.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                // Commas go only between the parts that are present. Any subset of album, artist
                // and year therefore yields no leading or trailing separator; album and year alone
                // give "(album, year)".
                if (showAlbum || showArtist || showYear) {
                    message += " (";

                    if (showAlbum) {
                        message += album;
                        if (showArtist) {
                            message += ", " + artist;
                        }
                        if (showYear) {
                            message += ", " + year;
                        }
                    } else if (showArtist) {
                        message += artist;
                        if (showYear) {
                            message += ", " + year;
                        }
                    } else if (showYear) {
                        message += year;
                    }

                    message += ")";
                }

                // The uri is appended after a space only for items that choose to show it, such as
                // streams whose address is meaningful to share.
                if (item.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }
            } else if ((message = item.uri) != null && message.length() > 0) {
                message = item.uri;
            } else {
                message = "";
            }
        } else {
            message = "";
        }

        // The result always passes through the listening_to format, even when message is empty.
        return getString(R.string.listening_to, message);
    }

    /**
     * Second step of setting a sound: it makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
     * startSetRingtone. Request codes 1, 2 and 3 stand for ringtone, notification and alarm, here
     * and in onRequestPermissionsResult. The trackIndex argument is stored in pendingRingtoneType,
     * so that field holds a row index, not a sound type.
     */
    private void checkPermissionAndSetRingtone(int permissionRequestCode, int trackIndex) {
        // The pending pair survives the asynchronous rationale dialog and the system request.
        // Every path that ends the request resets both to -1.
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneType = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, this screen's own message is shown first,
            // and the system request follows only after a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio279815.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                        pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than the positive button abandons the
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system is asked directly. The answer arrives in
                // onRequestPermissionsResult with the same code, which then reads the track index
                // from pendingRingtoneType.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
            }
        } else {
            // The permission is already held, so the request code selects the RingtoneManager type
            // right away. Unknown codes do nothing.
            switch (permissionRequestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // No system callback will follow on this path, so the pending request is cleared at
            // once.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio279815_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. Callers pass one day or 0. The outcome arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.action.LOAD", null, this, Audio279815_PlaylistManager.class);
        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279815_playlist.json");
        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Track-info dialog state. All of it is saved in onSaveInstanceState and restored in onCreate,
     * so dialog 2 can be rebuilt with the same text and scroll offset after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, and when it is
     * restored, onCreate passes a maximum age of 0 to loadPlaylist. onPrepareDialog for dialog 3
     * reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * When a uri equals this value, isNewHtml returns false. The stream metadata fetch is then
     * skipped and the dialog opens without metadata.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * The running info or metadata task. It is cleared when a result is shown, and cancelled when
     * the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * The fetch has ended: track info is no longer loading.
     */
    void hideLoadingIndicator() {
        pendingTrackItem = null;
    }

    /**
     * New track info shows from its top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Cancels the running fetch, so that a late result cannot replace the fields shown.
     */
    void cancelTrackInfoRequest() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * The rows' cache states are checked again off the UI thread; a check still running is
     * cancelled.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Fills the trackInfo* fields from the item and optional stream metadata, then swaps the
     * progress dialog (3) for the info dialog (2), whose views onPrepareDialog fills from those
     * fields. All dialog work is posted to handler, so it runs on the main thread whichever thread
     * the task callback used.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing these first means that once a result is in, onSaveInstanceState no longer saves
        // a fetch in progress.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String nl = System.getProperty("line.separator");

                    // Metadata is used only when it is a real object and not the shared empty
                    // instance. A non-empty stream title is placed under the item title after a
                    // blank line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds one multi-line block: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate, each on its own line.
                        trackInfoShoutcast =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections. Only the title, the stream block and the description can
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) calls onPrepareDialog, which reads the fields just set, so
                    // they must be assigned before this line.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then stores it under
     * PLAYLIST_MODE, where getShuffleMode reads it back. The message, when given, is shown as a
     * toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list may be a different object from the local one or the very same
        // instance adopted in onServiceConnected.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when no local list exists or their contents
                // differ. A shared or identical list is therefore shuffled once, above, and not
                // twice.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // This is the same preferences file and mode as getShuffleMode and getRepeatMode. commit
        // writes to storage before returning.
        SharedPreferences prefs = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The menu paths pass null so no toast appears; the indicator button passes a message.
        if ((message != null && message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * True only when the service is bound, a local list exists and it matches the service's list.
     * Controls use it to choose between commanding the service and moving the local selection.
     */
    private boolean isPlayingPlaylist() {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * SHUFFLE only retints the current icon with activeColor. SEQUENTIAL and any other value also
     * reset the drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through setRepeatMode rather than by editing
     * the service's playlist. It is then stored as REPEAT_MODE and shown on the indicator.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null && message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both callers pass a click listener that switches on which button was pressed and a cancel
     * listener that clears pendingRequestCode and pendingRingtoneType.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null uri gives false, which sends
     * callers down the path without metadata.
     */
    private boolean isNewHtml(String pageUri) {
        return pageUri != null && !pageUri.equals(lastBadHtml);
    }

    /**
     * Switches for the track context menu and the toolbar share action. Each is checked when the
     * menu is built and again when an item is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * -1 means no set-sound request is in progress. onActivityResult resumes a request only when
     * both values are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Blinks the current time while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate the
            // label between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The list shown on this screen. After binding, it may be the very instance the service holds
     * (see onServiceConnected), so changing its index or order here also changes playback.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * These view references are cleared in onStop or playTrack and looked up again lazily, so code
     * must not assume they are set.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean blinkVisible = false;
    /**
     * Set when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * starts the spinner and hideRefreshAction clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to showTrackTitle. It is kept even when the title view is missing, is
     * saved across recreation, and decides whether a Stopped broadcast clears the title.
     */
    private String statusText;
    /**
     * Refreshes the seek bar and current-time label once a second and reposts itself only while
     * the service is playing, so pausing or stopping ends the loop. A position of -1 means none:
     * progress is set to -1 and the label to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio279815.this.progressUpdater, 1000L);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };

    private void showTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void showCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so saved state and later
     * checks still see the latest text.
     */
    private void showTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Routes the control buttons. Play hands the whole local list to the service and starts at the
     * list's current index. Prev and next command the service when it plays this list; otherwise
     * they only move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX falls back to 0 when no playlist exists.
                    serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With no local playlist at all, prev and next only show a toast.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving locally changes only which row is current. Nothing plays until play
                    // is pressed or a row is clicked.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so pressing the button turns
                // shuffle off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other row starts playback there through playTrack.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report telephony.
            if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279815_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent can be reached only when the theme helper reports the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.supportsStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen started by
     * checkWriteSettingsAndSetRingtone. If the permission is now granted, the stored request
     * continues into the storage-permission step; otherwise it is dropped. The superclass always
     * sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, index);
                        } else {
                            checkWriteSettingsAndSetRingtone(1, index);
                        }
                    }

                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, index);
                        } else {
                            checkWriteSettingsAndSetRingtone(2, index);
                        }
                    }

                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, index);
                        } else {
                            checkWriteSettingsAndSetRingtone(3, index);
                        }
                    }

                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        // Builds an ACTION_SEND text intent from describeItem. A missing item or
                        // playlist gives a toast and no intent.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String message = "";

                                message = describeItem(audioItem);

                                // When the description is empty, the text falls back to the label
                                // that labelId names.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, LabelResolver.getLabel(this, labelId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;

                // Download with autoplay, only for remote items that are not live. It uses the
                // bound cache service directly, or starts AudioCacheService with a DOWNLOAD intent
                // when that service is not bound. Both paths carry the same uri and the autoplay
                // flag true.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Same as group 11, but with autoplay false on both paths.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it this group does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Groups 14 and 15 both just play the selected row.
                case 14: {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause applies only when the service plays this list and the row is selectable.
                // Auto start is turned off before the pause intent is sent.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                // Resets the track's progress to 0. When the service plays this list and the row
                // is selectable, the player also seeks to 0. In every case the cache entry's
                // progress is reset if the cache service is bound, and the rows redraw only when
                // one of those steps ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean selectAndStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        boolean progressReset = false;

                        if (selectAndStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                            }

                            progressReset = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.setProgress(uri, 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent to AudioCacheService when that service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;

                // Opens only the progress dialog. The fetch itself starts in onPrepareDialog for
                // id 3, which reads pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            boolean live = audioItem.streamInfo.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Returns directly, so an unknown group is not reported as handled.
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the controls, restores the dialog state, and then either asks the manager to load an
     * expandable playlist or builds a fixed one from resource arrays. When the manager is already
     * loading or expanding, no new request is sent; the pending broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio279815_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the inflated view with the
        // id declared in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();

            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView. Later code calls getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelId starts at -1 and is replaced by the default from LabelResolver. The share
        // actions fall back to that label.
        if (labelId == -1) {
            labelId = LabelResolver.resolve(this);
        }

        boolean reload = false;

        // These keys must match onSaveInstanceState exactly, including the spelling LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was in progress when the activity was saved sets reload, which makes
            // the playlist load with a maximum age of 0.
            AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (audioItem != null) {
                pendingTrackItem = audioItem;
                reload = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            // The spinner request and the refresh-item flag are restored so onCreateOptionsMenu
            // can rebuild the menu the same way.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a start without saved state auto-plays track 0, either when the service binds or
        // when the list view is first filled, whichever comes first.
        freshStart = savedInstanceState == null;

        // When the manager already has a request running, no second one is sent. Its broadcast
        // will reach playlistReceiver once onStart registers it.
        if (!Audio279815_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio279815_track_types, R.array.Audio279815_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved file up to one day old is requested normally. 0 is passed
                // while track info is showing or being fetched.
                loadPlaylist(showingTrackInfo || reload ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that is not expandable is built immediately from the four resource
                // arrays, with the stored modes and this screen's key and owner, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio279815/playlist_765243_417767_279815";
                Playlist.PlaylistExpander albumNames = expander.addTracks(
                        this,
                        R.array.Audio279815_track_files,
                        R.array.Audio279815_track_titles,
                        R.array.Audio279815_track_descriptions,
                        R.array.Audio279815_track_types);
                albumNames.source = Source.AUTOMATIC;
                albumNames.shuffleMode = getShuffleMode();
                albumNames.repeatMode = getRepeatMode();
                albumNames.className = getClass().getName();

                playlist = albumNames.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start are the flags recomputed here. After recreation they come from
            // the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio279815_track_types, R.array.Audio279815_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running keeps the spinner visible, or queues it until the menu
            // exists.
            if (Audio279815_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.init(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyToolbarTheme take the active color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    private int toolbarColor;

    /**
     * Dialog 2 shows the inflated track-info view, and its listeners clear showingTrackInfo when
     * it is dismissed by a button or cancelled. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // The progress dialog's content is fixed here. The fetch it waits for is started in
            // onPrepareDialog, not here.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only when a task is running does cancelling also remove the dialog and
                        // forget the pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. If a spinner was requested
     * before the menu existed, it starts now. The share item is forced into the toolbar or
     * removed, depending on shareOptionEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu and produces the returned
        // value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference. Unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        unbindService(cacheConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position is saved first, so refreshPlaylistView scrolls back to it once
            // the expanded list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }

                break;

            // The shuffle items leave result false, so the superclass is also given them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;

            // The share text prefers the service's now-playing text, plus the item's uri when the
            // item shows it. Next it describes the local current item, and last it falls back to
            // the source name.
            case R.id.share:
                String message = "";

                // isLoaded means a track is loaded in the service, even if that track comes from
                // another list.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, LabelResolver.getLabel(this, labelId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 copies the trackInfo* fields into its view. Dialog 3 starts a fetch for
     * pendingTrackItem every time the progress dialog is prepared, including after the activity is
     * recreated.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown together when its value is non-empty,
        // and are all GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleHeading != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleHeading.setText(trackInfoTitle);
                    } else {
                        titleHeading.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out, because scrolling before measurement would have
                        // no room to move.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio279815.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Items that are not live go to an asset or local tag-reading task. Live items go
            // straight to the stream metadata fetch, unless isNewHtml rejects the uri.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                final boolean live = audioItem.streamInfo.isLive();

                if (!live) {
                    pendingTrackItem = audioItem;

                    // Outcomes are tried in order. Tag info shows the dialog with its stream data.
                    // An error gives a toast. A description shows the dialog without metadata.
                    // Otherwise, if the uri is new, a metadata fetch is tried; if it is not, the
                    // dialog opens empty.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        // A tag-reading task reports a failure as null info.
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            onTrackInfoReady(trackInfo != null ? trackInfo : new TrackInfo(), null, trackInfo == null);
                        }

                        public final void onTrackInfoReady(TrackInfo trackInfo, String text, boolean errorOccurred) {
                            if (trackInfo != null) {
                                boolean hasTrackInfo = trackInfo.hasTrackInfo();

                                if (hasTrackInfo) {
                                    showTrackInfo(audioItem, trackInfo.streamInfo);
                                } else if (errorOccurred) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                showToast(getString(R.string.unable_to_get_media_info));
                                            }
                                        });
                                    }
                                } else {
                                    if (trackInfo.description != null && trackInfo.description.length() > 0) {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    } else if (isNewHtml(audioItem.uri)) {
                                        pendingTrackItem = audioItem;
                                        MetadataTask.Callback metadataCallback = new MetadataTask.Callback() {
                                            @Override
                                            public final void onLoaded(StreamMetadata metadata) {
                                                onStreamMetadataReady(audioItem.uri, metadata);
                                            }

                                            // A fetch the user cancelled shows nothing.
                                            @Override
                                            public final void onLoadError(String pageUrl, int error) {
                                                if (error != MetadataTask.ERROR_CANCELLED) {
                                                    onStreamMetadataReady(pageUrl, StreamMetadata.empty());
                                                }
                                            }

                                            public final void onStreamMetadataReady(String pageUrl, StreamMetadata metadata) {
                                                if (pageUrl == null) {
                                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                                } else {
                                                    if (metadata.hasMetadata()) {
                                                        showTrackInfo(audioItem, metadata);
                                                    } else {
                                                        if (handler != null) {
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                    removeDialog(3);
                                                                    showToast(getString(R.string.unable_to_get_media_info));
                                                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            }
                                        };
                                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                                        Audio279815.this.trackInfoTask = metadataTask;
                                        metadataTask.execute(new String[]{audioItem.uri});
                                    } else {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                }
                            }
                        }
                    };

                    // Asset items are opened through the AssetManager, with the playlist folder as
                    // a prefix when it is set. Example: folder "tones" and uri "a.mp3" open
                    // "tones/a.mp3"; with an empty folder, or before a recreated screen has its
                    // list again, the uri is used as is.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetPath = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String prefixedAssetPath = (folder != null && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(prefixedAssetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_media_info));
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are read by uri in LocalTrackInfoTask, with the
                        // same callback.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                } else {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataTask.Callback metadataCallback = new MetadataTask.Callback() {
                            @Override
                            public final void onLoaded(StreamMetadata metadata) {
                                onStreamMetadataReady(audioItem.uri, metadata);
                            }

                            // A fetch the user cancelled shows nothing.
                            @Override
                            public final void onLoadError(String pageUrl, int error) {
                                if (error != MetadataTask.ERROR_CANCELLED) {
                                    onStreamMetadataReady(pageUrl, StreamMetadata.empty());
                                }
                            }

                            public final void onStreamMetadataReady(String pageUrl, StreamMetadata metadata) {
                                if (pageUrl == null) {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                } else {
                                    if (metadata.hasMetadata()) {
                                        showTrackInfo(audioItem, metadata);
                                    } else {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(3);
                                                    showToast(getString(R.string.unable_to_get_media_info));
                                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        Audio279815.this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog closes
                // with a toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.unable_to_get_media_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, ticks the submenu entry that matches the stored shuffle and repeat
     * modes. An unknown repeat mode ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);

        if (shuffleParent != null) {
            SubMenu submenu = shuffleParent.getSubMenu();

            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem thisOne = submenu.findItem(menuItemId);

                if (thisOne != null) {
                    thisOne.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);

        if (repeatParent != null) {
            SubMenu submenu = repeatParent.getSubMenu();

            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = 0;

                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem thisOne = submenu.findItem(menuItemId);

                if (thisOne != null) {
                    thisOne.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 mirror checkPermissionAndSetRingtone, and the row index is read from
     * pendingRingtoneType. Denial does nothing except end the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is reset whatever the outcome, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable lists, reads the manager's last status. An expanded list is expanded again,
     * and a saved one is reloaded if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio279815_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService once, with serviceBinding preventing a second bind while one is pending,
     * and registers the three receivers, each only if it is not already registered. The play mode
     * is reread on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * An expandable list is saved unless the manager is busy, so a load or expansion in flight is
     * not overwritten. Then the cache sync is cancelled, the service unbound, the receivers
     * unregistered and the cached views cleared, so nothing runs while the screen is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio279815_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next use, after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private CacheStore pendingCacheLoad;
    private ImageButton playButton;
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private CacheSyncTask cacheSyncTask;
    private PlayMode streamingMode = PlayMode.STREAM;

    private boolean cacheBound;
    private AudioCacheService cacheService;

    private Toast toast = null;
    private boolean retainingInstance;

    /**
     * Both tints are overwritten by applyToolbarTheme from onCreate and again by
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    int labelId = -1;

    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBinding marks a bind request in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connect, the activity adopts the service's list when it matches, or hands over its own
     * when the service has none or an empty one. A fresh start then plays track 0 under
     * refreshPlaylistView's rule. Finally the indicators are refreshed from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            isLoggingEnabled();

            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Nothing below runs until a local playlist exists. A list arriving later is synced
            // through PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A non-empty service list that does not match is left in place at this point.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Use the service's playlist so both share one instance.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list is simply replaced by this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }

                isCacheSyncEnabled();

                // This auto-play happens only once, under refreshPlaylistView's rule, which does it
                // instead if the list arrives after binding.
                if (freshStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Points the cache service at this screen's own cache file before anything reconciles
            // against it.
            cacheService.switchCache("Audio279815_cache.dat");
            isCacheSyncEnabled();
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheLoad = null;
            isCacheSyncEnabled();
        }
    };

    private boolean playlistExpandable;
    private boolean freshStart;

    // Fixed flags checked at several points of the playback flow.
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Copies the service's position onto newPlaylist and then hands it to the service. If the
     * service's list is neither the local list nor a match for newPlaylist, it returns without
     * changing anything. Example: service list index 3, but the service plays another item found
     * at 5 in newPlaylist, so newPlaylist's index becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service already holds the local instance, the index is kept as is and
                // only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int localIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only while it still points at the
                    // item the service is playing. Otherwise the item is searched in newPlaylist,
                    // first as an item and then by uri.
                    if (localIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(localIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            localIndex = newPlaylist.indexOf(audioItem);
                            if (localIndex == -1) {
                                localIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            localIndex = -1;
                        }
                    }

                    // A search that fails leaves -1, which is not a valid index, so newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(localIndex)) {
                        newPlaylist.setCurrentIndex(localIndex);
                    }
                }

                // The playback state is copied so the rows can show the service's state for the
                // current track.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * With -1, activeColor comes from the toolbar theme; any other value is used as given.
     * inactiveColor starts equal to activeColor and is derived from the theme when one exists.
     * Play, pause, prev, next and the text labels use the active tint.
     */
    private void applyToolbarTheme(int appThemeColor) {
        if (appThemeColor == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeContext(this, themeId));
            }
        } else {
            activeColor = appThemeColor;
        }

        // Without a toolbar theme, the active and inactive tints stay equal.
        inactiveColor = activeColor;

        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemeContext(this, themeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint until updateShuffleIndicator and
        // updateRepeatIndicator apply their mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(activeColor);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the tints are still reapplied
     * from themeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts a track-less playlist, carrying this screen's key, source, modes and owner, into the
     * manager's static current playlist, then asks the manager to fill it from the four resource
     * arrays. The spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279815_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio279815/playlist_765243_417767_279815";
        expander.source = Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The manager reads this static playlist when it handles the intent, so it must be set
        // before startService.
        Audio279815_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279815_track_files);
        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279815_track_titles);
        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279815_track_descriptions);
        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279815_track_types);
        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279815_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Then it scrolls to the
     * saved listIndex, which defaults to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio279815));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On a fresh start with a bound service, track 0 auto-plays if the service is stopped,
            // or paused on another list. freshStart is cleared either way, but only once the
            // service is bound.
            if (freshStart && playlist != null) {
                if (audioService != null) {
                    boolean serviceIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingPlaylist)) {
                        playTrack(0);
                    }

                    freshStart = false;
                }
            }
            syncCache();
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws on an unknown stored name. The
     * fallbacks to the playlist, the service and OFF apply only when the preferences object is
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }

        // Because valueOf never returns null, this branch is reached only when prefs was null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private int displayRotation = -1;

    /**
     * Stores the first fully visible row, the player state and the current index in this
     * activity's own preferences. refreshPlaylistView reads listIndex back from there.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // This needs the playlist's playerState to be set; syncServicePlaylist
                        // sets it when the service holds a list.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again and enables it only while the service plays this list. When a
     * track is loaded, it copies duration, position and total time from the service, posts
     * progressUpdater while playing, and installs a listener that seeks only on user drags.
     * Example: duration 180000 and position 61000 set max 180000 and progress 61000.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // A disabled bar keeps its last progress and listener, so nothing seeks while another
            // list plays.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is filled from the service only when the cached view is missing,
                    // that is after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        showTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        showTotalTime(TimeFormat.format(duration));
                    } else {
                        showTotalTime("0:00");
                    }

                    // The updater is posted only while playing. It reposts itself and stops once
                    // isPlaying turns false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser keeps programmatic setProgress calls from seeking the player.
                        // The label follows the drag even when the service is on another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            showCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service state, and updatePlayPauseButtons checks
                // isPlayingPlaylist again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, which must be set
     * before the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.action.SAVE", null, this, Audio279815_PlaylistManager.class);
        serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279815_playlist.json");
        Audio279815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * When the refresh item exists it is updated directly. The flag is cleared in either case, so
     * onCreateOptionsMenu will not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Without the menu item, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE hides the
     * ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result there is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step on API 23 and above when the app cannot write system settings. It stores the
     * request and, on a positive answer, opens the system settings screen for this package with
     * request code 50, which onActivityResult handles.
     */
    private void checkWriteSettingsAndSetRingtone(int permissionRequestCode, int trackIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingRingtoneType = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri names this package, so the system screen opens on
                                // this app's own permission toggle.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.beldavan.ringthonenokiajadul.terlengkap"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a valid row and an item
     * that is not live; a ringtone also needs telephony. The item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int setType) {
        String state = Environment.getExternalStorageState();

        // Any storage state other than MEDIA_MOUNTED, including read-only, is refused with a toast
        // naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    boolean isLive = audioItem.streamInfo.isLive();

                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();

                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        if (!hasTelephony && setType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_TYPE", setType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so rapid messages replace the shown text instead of queueing. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
     * Callers only pass those, via startSetRingtone.
     */
    private String getRingtoneTypeName(int setType) {
        String typeName = null;

        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + setType);
        }

        return typeName;
    }

    private AudioService audioService;

    /**
     * Pause shows only when playing is true and the service plays this list; otherwise play shows.
     * Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local current index first, so the row highlight moves even without a service. Then,
     * if the adapter has an item at that row and the service is bound, it gives the service the
     * whole list and sends PLAY with TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // A missing adapter or an empty row stops here, after only the local index has changed.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the cached title view makes updateSeekBar refill the title from the
            // service.
            trackTitleView = null;

            // If not yet bound, it binds with the same intent so onServiceConnected runs;
            // otherwise it refreshes the seek bar at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
}
