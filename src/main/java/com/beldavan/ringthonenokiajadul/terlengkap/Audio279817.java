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
import android.graphics.Color;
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so taps on rows arrive in onItemClick and
 * long presses in onItemContextMenu.
 */
public class Audio279817 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * The same file name goes into the load, expand and save intents, so the playlist manager
     * reads and writes one saved playlist for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio279817_playlist.json";
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the activity
     * supports the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Context menu categories
    private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
    /**
     * Each category value is used as the menu group id, while the item id of a context-menu entry
     * carries the playlist position; onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_CATEGORY_ALARM = 3;
    private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
    private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CATEGORY_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_CATEGORY_PLAY = 14;
    private static final int CONTEXT_MENU_CATEGORY_PLAY_COMPLETION = 15;
    private static final int CONTEXT_MENU_CATEGORY_PAUSE = 16;
    private static final int CONTEXT_MENU_CATEGORY_STOP = 17;
    private static final int CONTEXT_MENU_CATEGORY_RESTART = 18;
    private static final int CONTEXT_MENU_CATEGORY_DELETE = 19;

    // Permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes are stored in pendingRequestCode, passed to ActivityCompat.requestPermissions,
     * and mapped back in onRequestPermissionsResult to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog; onPrepareDialog fills the track info
     * dialog with the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts the fetch: onPrepareDialog reads
     * pendingTrackInfoItem and launches the matching task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow after the user returns.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private static boolean firstLaunch = true;

    /**
     * The activity's playlist; it is replaced by the manager's playlist when a load or expand
     * finishes, and by the service's own instance when onServiceConnected finds the service
     * holding the same playlist.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private CacheStore cachePlaylistTask;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * True when the track arrays need expanding through the playlist manager; it picks manager
     * loading over a direct build in onCreate, and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation with no saved state; the first time both the playlist and the
     * service are available, track 0 may be auto-played, and then the flag is cleared so it
     * happens once.
     */
    private boolean initialLoad;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu checks it and shows the progress view once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * At most one reconcile task is kept here; syncCache cancels the previous one before starting
     * a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered in onStart for the five player broadcast actions and unregistered in onStop; it
     * updates the seek bar, time labels, buttons, title and rows from the service's reports.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless this activity's playlist is the one playing
            if (isPlayingPlaylist()) {
                // A state change is followed below by a row redraw and a cache reconcile, so the
                // playing, paused or streaming marks in the list follow the player.
                if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.STATE");
                    int playerTypeExtra = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                    // throws for a missing or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                        // On stop the seek bar is looked up again if it was dropped in onStop,
                        // reset to zero, the time shows 0:00 and the play button returns.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // The blinker may have left the time label INVISIBLE in the middle of
                            // a blink, so after stopping it the label is set visible again; the
                            // same step follows in the Playing and Preparing cases.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows the no_track text,
                            // so that a no-track message survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Playing:
                            // updateSeekBar reads the duration and position again and starts the
                            // one-second progress loop when the service reports playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // While paused, the play button returns and the current time label blinks
                        // until a later state stops the blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Preparing already shows the pause button and resets position to 0:00,
                        // and takes the title from the service before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }

                    // recyclerView is set in onCreate, so it is dereferenced without a check; the
                    // redraw lets rows show the new playback state, and syncCache then rewrites
                    // the cached per-track states.
                    final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    syncCache();
                } else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped until updateSeekBar has found the seek bar;
                    // otherwise the bar and the time label both follow the position from the
                    // extra.
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text becomes the no_track string; a text that arrives
                    // while the service is stopped and the title is not no_track becomes an empty
                    // title, so for example "Song A" arriving after a stop leaves the title blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Text arriving while stopped is ignored
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
                    // not used
                } else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.ERROR_MESSAGE");

                    // The error text from the service replaces the title; a broadcast without the
                    // message extra changes nothing.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver -- processes intents broadcast from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the loaded, not-loaded, saved, expanded and error broadcasts of the playlist
         * manager; the loaded and expanded cases adopt the manager's current playlist and hand it
         * to the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean playFirstTrack = false;

            if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one: true when the service has no playlist or holds the same
                // playlist as this screen.
                playFirstTrack = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read from preferences and written onto the adopted playlist, so the
                // user's saved shuffle and repeat choices override whatever the stored playlist
                // carried.
                final Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                // The manager publishes its result through a static current-playlist slot, the
                // same slot that savePlaylist and expandPlaylist fill before sending their
                // intents.
                final Playlist loadedPlaylist = Audio279817_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService();
                    setupRecyclerAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The adopted playlist, now carrying the preference modes, is put back into
                    // the manager's slot and a save is requested.
                    savePlaylist();

                    // startIndex is reset to 0 whenever the playlist is handed to the service, as
                    // in the other hand-over paths.
                    if (playFirstTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // Blink the current time if paused
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist could be loaded, a new expansion from
                // the resource arrays is requested, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without a save request here because the expand
                // intent already asked for SAVE_AFTER_EXPANDING; the refresh progress started by
                // expandPlaylist is hidden afterwards.
                playFirstTrack = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                final Playlist expandedPlaylist = Audio279817_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService();
                    setupRecyclerAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playFirstTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when the manager's slot was empty, so the progress view does not
                // stay up after a finished expansion.
                hideRefreshProgress();
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; of the statuses,
                // ERROR_EXPANDING is the one acted on here, by hiding the refresh progress.
                final String statusExtra = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

        /**
         * Reconciles the activity's playlist with the copy held by the audio service
         * and then hands it to the service.
         */
        private void syncPlaylistWithService() {
            // With no service or no playlist nothing happens; with a service that has no playlist
            // yet, reconciliation is skipped and this playlist is handed over directly.
            if (audioService != null && playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.checkState();

                    // When the two copies differ and are not even the same playlist, the method
                    // returns without handing anything over, so the service keeps playing its own
                    // playlist.
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }

                        // Keep the service's current track selected
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's current index is trusted when it points at the item the
                        // service is playing; otherwise the playing item is searched in this
                        // playlist by item, then by uri, e.g. a track whose object differs but
                        // whose uri matches is still found.
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            final AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);

                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                // No playing item gives -1, which isValidIndex rejects, so the
                                // current index of this playlist stays as it was.
                                index = -1;
                            }
                        }

                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }

                    // The player state is copied so savePlaybackState stores the service's state
                    // under "playerState".
                    playlist.playerState = audioService.getPlaybackState();
                }

                // Reached whenever the service was present, whether or not its playlist needed
                // reconciling.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Bound in onStart with the START action and again from playTrackAt when a track is played
     * before the connection exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service object, so the activity can call
            // AudioService methods directly while bound.
            audioService = (AudioService) binder.serviceRef.get();

            // serviceBound stops playTrackAt from binding a second time; onStart checks it
            // together with serviceStarted.
            serviceBound = true;

            // The seek bar, time labels and play/pause buttons are refreshed now that the service
            // can report duration and position.
            updateSeekBar();

            // Blink the current time if paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The playlist can still be null here when the manager has not answered yet; the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED handler then performs the hand-over later.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this playlist with autoplay off, so binding alone does
                // not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, its instance is adopted
                    // and given to the adapter, so the list and the player share one current index
                    // and track order.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // On a fresh launch, track 0 is played when the service is stopped, or paused on a
                // different playlist; a service paused on this playlist is left alone.
                // setupRecyclerAdapter runs the same check, so whichever of playlist and service
                // arrives last triggers it.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // The indicators are redrawn from the preferences rather than from the service,
            // keeping them in step with the menu check marks.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Bound in onCreate and unbound in onDestroy, so the cache service stays bound across onStop
     * and onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            // Selects this screen's own cache data file before the first reconcile reads items
            // from it.
            audioCacheService.switchCache("Audio279817_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the bound flag when the cache service goes away.
            cachePlaylistTask = null;
        }
    };

    /**
     * Scroll offset of the track info dialog; saved while that dialog is open and restored after
     * layout in onPrepareDialog, and reset to zero for newly shown info.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog; onPrepareDialog hides the heading, divider and text
     * of a section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; the dialog's OK button and cancel clear it, and
     * onCreate uses it to request a playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is saved as a parcelable, and a non-null value after
     * recreation tells onCreate that a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Live-stream uri compared by isNewHtml; a live item whose uri equals it skips the metadata
     * fetch and shows empty metadata. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share paths use its label as
     * fallback text when nothing else describes the track.
     */
    int labelId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no ringtone request is pending. pendingRingtoneType holds the playlist position of
     * the chosen track, passed to setRingtoneForItem as selectedIndex, while pendingRequestCode
     * holds one of the PERMISSION_REQUEST codes.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * A single Toast is created on first use and reused by showToast.
     */
    private Toast toast = null;

    // Colors
    private int defaultTint = Color.WHITE & 0xDFFFFFFF;
    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xDFFFFFFF gives 0xDFFFFFFF, white with alpha
     * 0xDF; applyColorTheme replaces both tints in onCreate.
     */
    private int selectedTint = Color.WHITE & 0xDFFFFFFF;
    /**
     * Set from the toolbar swatch and used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * serviceStarted records that a bind was requested, serviceBound that the connection arrived;
     * onStart binds when both are false, and onStop unbinds when a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by the blinker runnable to alternate the time label between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity; track info results are posted through it
     * so dialogs change on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    // Blinks the current time view
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each run flips the time label's visibility; BlinkHelper decides when runs happen, and
        // the receivers set the label visible again after stopping it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio279817_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.supportsStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the saved state holds a pending track info item, which forces a fresh
        // playlist load below.
        boolean gettingTrackInfo = false;

        // Initialize the app controls here
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio279817_activity_title);

        // The controls are inflated in place of the stub; if inflation yields nothing the stub is
        // hidden, and a layout without the stub skips this step.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields; updatePlayPauseButtons uses the same lazy
        // lookup when they are still null.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later code reads recyclerView without null checks, so the layout must contain the
        // recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = LabelResolver.resolve(this);
        }

        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back on screen right away, before any service broadcast
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh that was running at save time is restored as a pending progress request,
            // shown once the menu item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreations from saved state do not auto-play track 0.
        initialLoad = savedInstanceState == null;

        // While the manager is already loading, no new request is sent and the coming broadcast
        // supplies the playlist.
        if (!Audio279817_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio279817_track_types, R.array.Audio279817_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload right away while track info is pending, otherwise accept a day-old playlist
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;

                // maxAge is 0 when track info was showing or being fetched, else
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, so for example a playlist saved 2 hours
                // earlier can be reused in the normal case.
                loadPlaylist(maxAge);
            } else {
                // Set the playlist -- all local files

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must match the path that expandPlaylist gives the manager, so both ways of
                // building name the same playlist.
                expander.path = "Audio279817/playlist_765243_417767_279817";

                // Tracks come from the files, titles, descriptions and types arrays; addTracks
                // returns the expander to keep building with.
                expander = expander.addTracks(this, R.array.Audio279817_track_files, R.array.Audio279817_track_titles,
                        R.array.Audio279817_track_descriptions, R.array.Audio279817_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                // Creates the adapter, scrolls to the saved row and may auto-play; audioService is
                // usually still null at this point, so onServiceConnected repeats the initial-load
                // check.
                setupRecyclerAdapter();
            }
        } else {
            // Without saved state, playlistExpandable wasn't initialized in the previous block
            if (savedInstanceState == null) {
                // Fills playlistExpandable and needRefreshAction in the branch where the block
                // above did not run, so the menu still knows whether to offer refresh.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio279817_track_types, R.array.Audio279817_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows refresh progress, deferred until the menu is
            // built.
            if (Audio279817_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume buttons control music stream
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad layout may be null; it is passed to AdManager as found.
        AdManager.init(this, contentAdLayout);

        // Remember the screen rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is read once and stored in lastRotation.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the tint from the toolbar theme instead of a given
        // color.
        applyColorTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured here so showRefreshProgress and hideRefreshProgress can
        // swap its action view; a pending refreshInProgress request is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            // Remove the refresh menu item
            refreshMenuItem = null;
            // Clearing refreshMenuItem makes later progress calls fall back to the pending flag
            // instead of touching a removed item.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops the field; it is enabled
     * when the service is present and playing this activity's playlist, and disabled otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int maxRange = 0;

            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read when the service reports the track as prepared;
                // before that the bar stays at 0 with its previous maximum.
                if (audioService.isPrepared()) {
                    maxRange = audioService.getDuration();

                    seekBar.setMax(maxRange);

                    // A null title view means the views were dropped in onStop or playTrackAt, so
                    // the title is taken from the service again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 stands for an unknown position or duration, shown as 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop; progressUpdater reschedules itself
                    // while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the player when this playlist is the one playing, and the time
                // label follows the drag when a service is bound; programmatic progress changes
                // are ignored because fromUser is false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here, since this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so a recreated activity treats the fetch as still
        // running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog while it is open; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences, where setupRecyclerAdapter reads "listIndex" back.
     */
    private void savePlaybackState() {
        int listIndex;

        if (layoutManager != null) {
            // RecyclerView.NO_POSITION, for instance for an empty list or no fully visible row, is
            // stored as row 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState must be non-null, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Called on every pause, so the list position survives leaving the screen.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Restarting an expandable playlist re-expands it when the manager reports EXPANDED and
        // reloads a playlist up to a day old when it reports SAVED; other statuses change nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio279817_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again each start, so a change made elsewhere takes effect
        // when the screen returns.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // The START action and a player type of 0 go with the bind intent; serviceStarted is set
        // before binding so a second onStart does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent audioIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver so that the activity can update its UI
        if (audioReceiver == null) {
            // The actions listed here are the ones AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // The two SetRingtoneService actions are received by SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The five manager actions match the branches in PlaylistManagerReceiver.onReceive.
            IntentFilter intentFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the UI
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the manager is not already saving one.
        if (playlistExpandable) {
            // Only save the playlist if it isn't already being saved
            if (!Audio279817_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The running reconcile is cancelled so it does not write cache states while the screen is
        // stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceStarted) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceStarted = false;
        }

        // Detach the broadcast receivers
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
        
        // Dropping the cached views makes the next lookup find them again; with seekBar null, a
        // progressUpdater still queued does nothing and stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is removed, so a stopped screen does not keep showing it.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;

                // A shuffle mode other than SEQUENTIAL and SHUFFLE leaves no item checked.
                switch (loadShuffleMode()) {
                    case SEQUENTIAL:
                        subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                        subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;

                switch (loadRepeatMode()) {
                    case OFF:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;

                break;
            case R.id.refresh:
                // The list position is saved before the expand starts, so the rebuilt list scrolls
                // back to the same row.
                savePlaybackState();
                expandPlaylist();
                result = true;
                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat changes need a playlist; without one the item is not handled here.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle changes apply even with no playlist, but result stays false, so the item
                // is also passed to the superclass.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            case R.id.share:
                String shareBody = "";

                // With a prepared track the text is built from the service's now-playing text and,
                // when the item shows its uri, the uri; otherwise from the current item of this
                // playlist through describeItem.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (shareBody.length() > 0) {
                                shareBody += " ";
                            }
                            shareBody += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = describeItem(playlist.getCurrentItem());
                }

                // When nothing described the track, the share text falls back to the resolved
                // label.
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, LabelResolver.getLabel(this, labelId));
                }

                Intent shareByIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareByIntent.setType("text/plain");
                shareByIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                startActivity(shareByIntent);
                result = true;

                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int dataIndex = item.getItemId();
        Intent intent = null;

        if (dataIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_CATEGORY_PLAY:
                    playTrackAt(dataIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_CATEGORY_PLAY_COMPLETION:
                    playTrackAt(dataIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                case CONTEXT_MENU_CATEGORY_PAUSE:
                    // Pausing from the menu acts when this playlist is the service's and the
                    // chosen row is its current track.
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // Only if this playlist is playing and the item is the current one
                            if (playlist.isCurrentIndex(dataIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio279817.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_STOP:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            // Only if this playlist is playing and the item is the current one
                            if (playlist.isCurrentIndex(dataIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio279817.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_RESTART:
                    // For the current track of this playlist the player seeks to 0 and the stored
                    // progress is reset; for another track just the stored progress is reset,
                    // which needs a bound cache service; rows are redrawn when either happened.
                    boolean serviceUpdated = false;
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(dataIndex))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            serviceUpdated = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(dataIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(dataIndex), 0);
                            serviceUpdated = true;
                        }
                        if (serviceUpdated) {
                            final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_RINGTONE:
                    // With write-settings access the flow goes straight to the storage permission
                    // step; without it the settings screen is requested first, and
                    // onActivityResult continues to the storage step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, dataIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSION_REQUEST_RINGTONE, dataIndex);
                        }
                    }

                    break;
                case CONTEXT_MENU_CATEGORY_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION, dataIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION, dataIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_ALARM, dataIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSION_REQUEST_ALARM, dataIndex);
                        }

                    }
                    break;
                case CONTEXT_MENU_CATEGORY_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem podcastItem = playlist.getItem(dataIndex);

                            // The share text comes from describeItem, with the label as fallback
                            // when that text is empty.
                            if (podcastItem != null) {
                                String shareBody = describeItem(podcastItem);

                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, LabelResolver.getLabel(this,
                                            labelId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem podcastItem = playlist.getItem(dataIndex);

                        if (podcastItem != null) {
                            podcastItem.streamInfo.isLive();
                            // The pending item is what onPrepareDialog reads when the progress
                            // dialog is shown, so it must be set before showDialog.
                            pendingTrackInfoItem = podcastItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem podcastItem = playlist.getItem(dataIndex);

                        // Downloads are requested for downloadable items that are not live
                        // streams; with the cache service bound the call is direct, otherwise a
                        // DOWNLOAD intent starts the service with AUTOPLAY true.
                        if (podcastItem != null && podcastItem.isDownloadable() && !podcastItem.streamInfo.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(podcastItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", podcastItem.uri);
                                downloadIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem podcastItem = playlist.getItem(dataIndex);

                        // Same as the download-and-play case, with autoplay false in both the
                        // direct call and the intent.
                        if (podcastItem != null && podcastItem.isDownloadable() && !podcastItem.streamInfo.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(podcastItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", podcastItem.uri);
                                downloadIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_CANCEL_DOWNLOAD:
                    // Cancelling needs the cache service bound; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem podcastItem = playlist.getItem(dataIndex);

                        if (podcastItem != null) {
                            audioCacheService.cancelDownload(podcastItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_CATEGORY_DELETE:
                    if (playlist != null) {
                        final AudioItem podcastItem = playlist.getItem(dataIndex);

                        if (podcastItem != null) {
                            // Deleting uses the bound cache service, or a DELETE intent when it is
                            // not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(podcastItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", podcastItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Groups not listed here belong to the superclass.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem selectedPodcast = playlist.getItem(position);
            if (selectedPodcast != null) {
                menu.setHeaderTitle(selectedPodcast.title);

                menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the text inside the listening_to string: for title "Tune", artist "A", no album and
     * year "1999" it gives "Tune (A, 1999)", followed by a space and the uri when the item shows
     * its uri.
     */
    private String describeItem(AudioItem item) {
        String description;

        if (item != null) {
            description = item.title;

            if (description != null && description.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // Append the details in parentheses, separated by commas
                if (hasArtist || hasAlbum || hasYear) {
                    // Details appear in the order artist, album, year, with ", " between those
                    // present, e.g. album "B" and year "2001" alone give "Tune (B, 2001)".
                    String text = description + " (";

                    if (hasArtist) {
                        text = text + item.artist;
                        if (hasAlbum) {
                            text = text + ", " + item.album;
                        }
                        if (hasYear) {
                            text = text + ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        text = text + item.album;
                        if (hasYear) {
                            text = text + ", " + item.year;
                        }
                    } else if (hasYear) {
                        text = text + item.year;
                    }

                    description = text + ")";
                }

                if (item.showsUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            } else {
                description = "";
            }
        } else {
            description = "";
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved
     * playlist older than maxAgeMillis is the case the age limit is for.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent expandIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.action.LOAD",
                null, this, Audio279817_PlaylistManager.class);
        expandIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(expandIntent);
    }

    /**
     * The manager's slot is seeded with an expander that has path, source, modes and class name
     * but no tracks, and the intent passes the four track arrays by resource id; the reply arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio279817_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio279817/playlist_765243_417767_279817";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio279817_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio279817_track_files);
        expandIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio279817_track_titles);
        expandIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio279817_track_descriptions);
        expandIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio279817_track_types);
        expandIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        expandIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    private void savePlaylist() {
        // Hands the current playlist to the PlaylistManager, which saves it to the JSON file
        Intent saveIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.action.SAVE",
                null, this, Audio279817_PlaylistManager.class);
        saveIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries just the file name, so the playlist itself goes into the manager's
        // shared slot before the service is started.
        Audio279817_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Without a refresh menu item the request is remembered in refreshInProgress and applied when
     * the menu is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // Shown once the menu is created
            refreshInProgress = true;
        }
    }

    /**
     * Clears the pending flag as well, so a later menu creation does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist is true when audioService is non-null, so the service calls
                // here are reached with a service present.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                   audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Outside playback, stepping only moves the current index of this playlist and
                    // redraws the rows.
                    playlist.previous();

                    final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                 } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);

                    final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                 } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = loadRepeatMode();

                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reads and writes activity and cache service state from a background thread; the activity
     * field must be set before execute, as syncCache does, and the result is a Boolean telling
     * whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio279817 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage availability decides whether cached files can still count as cached, and
                // the auto-download setting decides whether queued tracks are started.
                boolean useExternalFiles = CacheSettings.isStorageAvailable();
                boolean autoCache = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // When another playlist is playing, the current item is an empty AudioItem,
                    // which is not expected to match any track of this playlist.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // empty track used for audio item comparisons
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    CacheItem cacheItem;
                    CacheItem.CacheState state;

                    int s = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a newer syncCache call stops
                    // this run early.
                    for (int i = 0; i < s && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemId = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(itemId)) {
                                cacheItem = activity.audioCacheService.getItem(itemId);

                                // A cached entry is cleared when storage is unavailable, or when
                                // its file at getPath is missing; e.g. a deleted file is uncached
                                // and the rows redraw.
                                if (cacheItem.cached) {
                                    // if we're no longer using external files, empty the cache
                                    boolean emptyCachedItem = !useExternalFiles;

                                    // if file doesn't exist, empty the cache and update UI
                                    if (useExternalFiles) {
                                        boolean fileExists = false;

                                        if (activity.audioCacheService != null && itemId != null &&
                                                itemId.length() > 0) {
                                            File file = new
                                                    File(activity.audioCacheService.getPath(itemId));

                                            fileExists = file.exists();
                                        }
                                        emptyCachedItem = !fileExists;
                                    }

                                    if (emptyCachedItem) {
                                        activity.audioCacheService.setCached(itemId, false);
                                        updated = true;
                                    }
                                }

                                state = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live are downloaded without autoplay.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    // auto-queue undownloaded tracks
                                    if (item.isDownloadable()) {
                                        if (!item.streamInfo.isLive()) {
                                            activity.audioCacheService.download(item.uri, false,
                                                    false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // current track of the playing playlist is reset to STOPPED.
                                    if (!playingPlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track gets its mark from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the mark as it was.
                            if (playingPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // the service is not available, so just do minimal updates; external files only
                    CacheItem cacheItem;
                    // Without the audio service no play state is known, so this branch only clears
                    // cached entries whose files are gone or whose storage is unavailable.
                    int s = activity.playlist.size();

                    for (int i = 0; i < s && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemId = item.uri;

                            if (activity.audioCacheService.hasItem(itemId)) {
                                cacheItem = activity.audioCacheService.getItem(itemId);

                                if (cacheItem.cached) {
                                    // if we're no longer using external files, empty the cache
                                    boolean emptyCachedItem = !useExternalFiles;

                                    // if file doesn't exist, empty the cache and update UI
                                    if (useExternalFiles) {
                                        boolean fileExists = false;

                                        if (activity.audioCacheService != null && itemId != null &&
                                                itemId.length() > 0) {
                                            File file = new
                                                    File(activity.audioCacheService.getPath(itemId));

                                            fileExists = file.exists();
                                        }
                                        emptyCachedItem = !fileExists;
                                    }

                                    if (emptyCachedItem) {
                                        activity.audioCacheService.setCached(itemId, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not redraw; otherwise the rows redraw when some entry changed.
            if (!isCancelled()) {
                boolean updated = (Boolean) result;

                if (updated && activity.recyclerView != null) {
                    final android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The pause button shows when the service is playing this activity's playlist, and the play
     * button otherwise; e.g. playing another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playingPlaylist = (isPlaying && isPlayingPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Analytics event name for this activity type
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Selects the index, then requires the adapter to return an item at that index and the service
     * to be present; without a service the index is still selected but nothing plays.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // Set the current item
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (playlistItem != null && audioService != null) {
            // A playlist is required for background audio playback. Set it before starting the track.
            audioService.setPlaylist(playlist);
            // The playlist is set before the play intent, with autoplay off, so the TRACK_INDEX
            // extra refers to this playlist.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX", index);

            startService(playIntent);
            // Dropping the title view makes updateSeekBar take the title from the service again.
            trackTitleView = null;

            // Before the connection exists, the play intent is also used to bind; serviceStarted
            // keeps onStart from binding again, and onServiceConnected refreshes the seek bar
            // later.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The adapter is created once and later receives the new playlist, then the list scrolls to
     * the row that savePlaybackState stored in the activity's preferences.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio279817));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved list position
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same initial auto-play rule as onServiceConnected, for the case where the service
            // connected before the playlist was ready.
            if (initialLoad && playlist != null && audioService != null) {
                final boolean truePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !truePlaylist)) {
                    playTrackAt(0);
                }

                initialLoad = false;
            }
            // The rows' cache marks are reconciled for the new playlist.
            syncCache();
        }
    }

    /**
     * Repeat and shuffle modes share one preferences file named after the audio activity, with OFF
     * as the default repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            // The stored text must be a RepeatMode name; valueOf throws for any other text.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the preferences in that order;
     * the toast appears when a message is given, so menu changes pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so loadRepeatMode sees the new mode right after
                // this call.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with selectedTint, ONE_TRACK the repeat-one icon with
     * defaultTint, and ALL_TRACKS the plain icon with defaultTint, so an active mode is drawn in
     * the full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The default is SEQUENTIAL, and the stored text must be a ShuffleMode name, since valueOf
     * throws for any other text.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * SHUFFLE reorders this playlist; the service's playlist takes the mode too and is reordered
     * unless hasSameOrder reports it already in this playlist's order, or reordered regardless
     * when this activity has no playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sharedPlaylist = null;

        if (audioService != null) {
            sharedPlaylist = audioService.getPlaylist();
        }

        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !sharedPlaylist.hasSameOrder(playlist) : true)) {
                sharedPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and changes the tint; SEQUENTIAL and other modes also reset
     * the icon to the shuffle drawable with selectedTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null or empty message shows nothing; one Toast is reused with its text replaced.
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, clears the pending item
                // and removes the dialog, so the next showDialog builds and prepares a new one;
                // with no task running the cancel does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or null title is shown as the track_has_no_title string.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View divider = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section shows heading, divider and text together when its text is
                    // non-empty, and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    divider = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    divider = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    divider = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scrollTo() call is posted so it runs after layout
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case the dialog opens with empty metadata.
                if (item.streamInfo.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.Callback resultHandler = new Audio279817MetadataCallback(this, item);

                        MetadataTask metadataTask = new MetadataTask(resultHandler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoCallback resultHandler = new Audio279817TrackInfoListener(this, item);

                    // Assets are read by file descriptor; files that are not assets go to
                    // LocalTrackInfoTask by uri.
                    if (item.isAsset()) {
                        // Bundled asset
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(resultHandler);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty folder is joined with a slash, e.g. folder "music" and
                            // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                            // "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Post to the thread that created the view hierarchy
                            if (handler != null) {
                                handler.post(new Audio279817TrackInfoShowTask(this, item));
                            }
                        }
                    } else {
                        // Local file
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(resultHandler);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, for instance after a recreation where no fetch was
                // running, the progress dialog is removed on a posted runnable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE counts as not having
     * it.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 this returns true without asking Settings.
     */
    private boolean canWriteSettings() {
        // Requesting WRITE_SETTINGS at runtime only works starting in API 23
        return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * The pending request and track position are stored first, so onActivityResult can resume once
     * the user returns from the settings screen; the negative button and cancel clear both.
     */
    private void requestWriteSettingsThenSet(int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedIndex;

        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this application, and
                        // the result comes back with WRITE_SETTINGS_REQUEST.
                        intent.setData(Uri.parse("package:com.beldavan.ringthonenokiajadul.terlengkap"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);

                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });

    }

    /**
     * With storage permission granted, the sound is set at once and the pending values cleared;
     * otherwise a rationale dialog or a direct request follows, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestStoragePermissionThenSet(int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestCode, set at the start
                                // of this method.
                                ActivityCompat.requestPermissions(
                                        Audio279817.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(
                        Audio279817.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // A requestCode outside the three ringtone codes sets nothing but still clears the
                // pending values.
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);

                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // The storage permission is still required
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * The same listener serves the OK and Cancel buttons, so callers tell them apart by the which
     * argument, where BUTTON_POSITIVE means OK.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted storage a toast names
     * the sound type and nothing is set.
     */
    private void setRingtoneForItem(int selectedIndex, int ringtoneType) {
        // Bail early if there's no external storage
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }
        
        if (playlist != null) {
            // An out-of-range position gives a null item, which ends in the could-not-get-item
            // toast.
            final AudioItem podcastItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;

            if (podcastItem != null) {
                if (podcastItem.streamInfo.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, which answers with the broadcasts SetRingtoneReceiver
                    // listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_ITEM", podcastItem);
                    intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept in the field.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // called by SeekBar to update itself
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself 1000 ms later while the service reports playing, so the loop ends on
        // pause or stop, or when onStop has dropped the seek bar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when a service is bound and its playlist is the same playlist as this activity's; false
     * with no service or no playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean match = false;

        if (audioService != null && playlist != null) {
            match = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return match;
    }

    /**
     * statusText is updated even when the view is missing, so the title still survives a save and
     * restore.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A color of -1 takes the toolbar theme's text color when a toolbar theme exists and otherwise
     * keeps the current tint; selectedTint becomes a dimmed form of it from the same theme, or
     * equals it when no theme is found.
     */
    private void applyColorTheme(int color) {
        ImageButton imageButton;
        ImageView imageView;
        TextView textView;
        int themeResId;
        int toolbarFontColor;

        if (color == -1) {
            themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarFontColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeContext(this, themeResId));
                defaultTint = toolbarFontColor;
            }
        } else {
            defaultTint = color;
        }

        selectedTint = defaultTint;
        themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarFontColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeContext(this, themeResId));
            selectedTint = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemeContext(this, themeResId), defaultTint);
        }

        // Buttons and time labels get defaultTint and the two indicators selectedTint;
        // updateRepeatIndicator and updateShuffleIndicator retint the indicators later.
        imageButton = (ImageButton) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageButton) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    /**
     * A null uri counts as not new, so a live item without a uri opens the dialog with empty
     * metadata instead of fetching.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bind in onCreate, so the cache service stays bound for the whole life of the
        // activity.
        unbindService(cacheConnection);
    }

    /**
     * The fetch has ended: track info is no longer loading.
     */
    void hideLoadingIndicator() {
        // A null item is also left out of onSaveInstanceState, so a recreated activity does not
        // treat the fetch as pending.
        pendingTrackInfoItem = null;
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
        // Clearing the field also makes the progress dialog's cancel listener do nothing for an
        // ended fetch.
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
        // The activity field has to be set before execute, because doInBackground reads it on the
        // worker thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
     * fills the track info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamMetadata.empty() is compared by identity, so the empty object means no
                    // metadata and gives a plain title with no stream section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String eol = System.getProperty("line.separator");
                        String trackTitle;

                        // A song title is added after two line separators, e.g. item "Radio" and
                        // song "Hit" give "Radio", a blank line, then "Hit".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        trackInfoTitle = trackTitle;

                        // The stream section reads online when status is non-zero and offline at
                        // zero, followed by current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoShoutcast =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so their sections are hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

}
