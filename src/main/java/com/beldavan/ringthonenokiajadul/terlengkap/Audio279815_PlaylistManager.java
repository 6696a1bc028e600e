package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that runs in its own thread, and handles loading and
 * saving of playlist files and expanding playlists. It reports results via
 * {@link Broadcast} messages, keeps its status in SharedPreferences and updates
 * a global reference to the playlist currently in memory.
 * <p>
 * This service provides LOAD, SAVE, EXPAND and CANCEL operations:
 * <ul>
 *  <li> LOAD loads a playlist from the file named by the intent extra
 *       {@link Extras#FILENAME}. On success the playlist becomes the current
 *       playlist and a PLAYLIST_LOADED broadcast is sent with the file name;
 *       otherwise a PLAYLIST_NOT_LOADED or ERROR broadcast is sent.
 *  </li>
 *  <li> SAVE saves the playlist currently in memory into the file named by
 *       {@link Extras#FILENAME}, and sends PLAYLIST_SAVED on success or
 *       ERROR on failure.
 *  </li>
 *  <li> EXPAND expands the playlist currently in memory from string-array
 *       resources given by resource id extras, and sends PLAYLIST_EXPANDED.
 *       If {@link Extras#SAVE_AFTER_EXPANDING} is set, the expanded playlist
 *       is also saved.
 *  </li>
 *  <li> CANCEL aborts a running operation and stops the service.
 *  </li>
 * </ul>
 *
 * @see IntentService
 */
public class Audio279815_PlaylistManager extends IntentService {

    /**
     * Intent extras that provide additional action-specific info.
     */
    public class Extras {

        /**
         * This extra (String) provides the name of the playlist file.
         */
        public static final String FILENAME =
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME";

        /**
         * This extra (long) provides the maximum age in milliseconds at which a
         * loaded playlist is still considered fresh; zero or less disables the
         * check. When absent, one day is used.
         */
        public static final String MAX_AGE_MILLISECS =
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /**
         * These extras (int) provide the four string-array resources used
         * for expanding a playlist.
         */
        public static final String FILES_RES_ID =
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID =
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID =
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID =
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * This Boolean flag is to indicate if a playlist is to be saved
         * after expansion.
         */
        public static final String SAVE_AFTER_EXPANDING =
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * This extra (String) has the name of the current PlaylistStatus.
         */
        public static final String STATUS = "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS";

        /**
         * This extra (String) identifies the playlist an expand broadcast
         * refers to.
         */
        public static final String PLAYLIST_ID =
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
    }

    /**
     * Broadcast actions sent by this service.
     */
    public class Broadcast {

        /**
         * Sent by the LOAD action when a playlist has been loaded into memory.
         * It has an extra {@link Extras#FILENAME} with the loaded file name.
         */
        public static final String PLAYLIST_LOADED =
                "com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_LOADED";

        /**
         * Sent when a playlist has been saved. It has an extra
         * {@link Extras#FILENAME} with the saved file name.
         */
        public static final String PLAYLIST_SAVED =
                "com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_SAVED";

        /**
         * Sent by the EXPAND action when a playlist has been expanded. It has
         * an extra {@link Extras#PLAYLIST_ID} with the id of the expanded
         * playlist.
         */
        public static final String PLAYLIST_EXPANDED =
                "com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        /**
         * Sent when a LOAD, EXPAND or SAVE action fails or is cancelled. It has
         * an extra {@link Extras#STATUS}, and {@link Extras#FILENAME} or
         * {@link Extras#PLAYLIST_ID} where known.
         */
        public static final String ERROR =
                "com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.ERROR";
    }

    /**
     * The playlist file reader/writer of the current operation. Cancelling
     * sets its abort reason.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * The playlist expander of the current operation. Cancelling calls its
     * cancel() method.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Last status passed to writeStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * report its name, so a status must be written before either is sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by onStartCommand on the main thread while onHandleIntent runs on the worker thread,
     * hence volatile; it is never reset, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The playlist currently in memory.
     */
    private static Playlist currentPlaylist;

    /**
     * Getter for the current playlist.
     * @return current playlist, or null if none is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Setter for the current playlist.
     * @param playlist playlist object to be set to current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio279815_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by writeStatus so other components can query it without binding;
     * UNKNOWN is returned when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService requires a worker thread name; status starts as UNKNOWN so broadcastError
     * never dereferences null before the first writeStatus.
     */
    public Audio279815_PlaylistManager() {
        super("Audio279815_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // abort the playlist loader/saver if it's running, unless it's busy saving
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if (this.playlistFile.isReading() || this.playlistFile.isWriting()) {
                    this.playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
                }
            }
        }
        // abort the expander if it is busy
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
     * @param intent task intent to be handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Extras.FILENAME);
                // Default maximum age is one day.
                long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing file name skips loading and goes straight to ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // no result broadcast if loading was cancelled or aborted
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent pl = new Intent();
                            pl.setAction(Broadcast.PLAYLIST_LOADED);
                            pl.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful, uncancelled
                            // load; a stale or failed load keeps the previous one.
                            Audio279815_PlaylistManager.setCurrentPlaylist(playlist);
                            pl.putExtra(Extras.FILENAME, fileName);
                            sendBroadcast(pl);
                        } else {
                            Intent pl = new Intent();
                            pl.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            pl.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is FRESH never, but STALE, NOT_FOUND or ERROR_LOADING as
                            // written by loadPlaylist, letting receivers tell why nothing was
                            // loaded.
                            pl.putExtra(Extras.STATUS, status.name());
                            pl.putExtra(Extras.FILENAME, fileName);
                            sendBroadcast(pl);
                        }
                    } else {
                        // Overwrites whatever status loadPlaylist recorded, so a cancelled load
                        // always reports CANCELLED_LOADING.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                boolean toBeSaved = false;
                String id;
                String fileName = null;
                final Playlist pl = Audio279815_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    id = pl.id;
                    // A missing resource id yields 0, which getStringArray rejects with
                    // Resources.NotFoundException; the expand then ends in ERROR_EXPANDING.
                    int filesResourceId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    int descrResourceId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(Extras.FILENAME);
                    // A null file name passes this test, so saving may be requested with null;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        toBeSaved = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                    }
                    if (!cancelled) {
                        if (pl != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (playlistExpander != null) {
                                    try {
                                        String[] filesArray = resources.getStringArray(filesResourceId);
                                        String[] titlesArray = resources.getStringArray(titlesResourceId);
                                        String[] descrArray =
                                                resources.getStringArray(descrResourceId);
                                        String[] trackTypesArray =
                                                resources.getStringArray(trackTypesResourceId);

                                        // The expander starts from the template playlist's entries
                                        // before the resource arrays are passed to expand.
                                        this.playlistExpander.files = pl.files;
                                        this.playlistExpander.titles = pl.titles;
                                        this.playlistExpander.descriptions = pl.descriptions;
                                        this.playlistExpander.trackTypes = pl.trackTypes;
                                        expandedPlaylist = playlistExpander.expand(
                                                filesArray,
                                                titlesArray,
                                                descrArray,
                                                trackTypesArray
                                        ).build();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }

                    // only take any further steps if the playlist expander hasn't been aborted
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent playlist = new Intent();
                                playlist.setAction(Broadcast.PLAYLIST_EXPANDED);
                                playlist.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before the broadcast is
                                // sent, so receivers reading getCurrentPlaylist see it.
                                setCurrentPlaylist(expandedPlaylist);
                                // identifies the expanded playlist
                                playlist.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(playlist);
                            }

                            // Saving happens after the EXPANDED broadcast, so receivers may see
                            // the expansion before the file is written.
                            if (toBeSaved) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else if (!cancelled) {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.action.SAVE".equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(Extras.FILENAME);
                savePlaylist(Audio279815_PlaylistManager.getCurrentPlaylist(), fileName);
            } else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.action.CANCEL".equals(action)) {
                // Deliberately empty: by the time this runs on the worker thread, onStartCommand
                // has already aborted the operation on the main thread.
                ; // no-op, the cancellation is already performed
                // in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a previous
     * intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a CANCEL intent aborts the running operation right away and stops the service
        if (intent != null && "com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistFile != null) {
                playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stops the service once the queue is drained; onDestroy then aborts anything still
            // busy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from file and records the resulting status.
     * @param fileName name of the playlist file to be read.
     * @param maxAgeMillis maximum age in milliseconds (0 or less for none) at which
     *                     the playlist shall be considered fresh.
     * @return the loaded playlist, or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older than it is.
                long nowMillis = System.currentTimeMillis();
                playlistFile.open(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long age = nowMillis - playlistFile.timestamp;
                    // A negative age means a timestamp in the future and counts as stale unless
                    // the age check is disabled; e.g. with the one-day default a file saved
                    // 90000000 ms ago is stale.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = playlistFile.read(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist into file and handles any errors.
     * @param playlist Playlist object to be saved.
     * @param fileName name of the playlist file to be written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saveOk = true;
        // Null playlist, null or empty file name all count as a failed save and produce
        // ERROR_SAVING with an ERROR broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            writeStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    saveOk = false;
                }
            } else {
                // Returns without any status or broadcast, leaving the status at SAVING.
                return;
            }
        } else {
            saveOk = false;
        }

        if (saveOk) {
            writeStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Broadcast.PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Extras.FILENAME, fileName);
            sendBroadcast(intent);
        } else {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Broadcasts an error event with the current status.
     * @param fileName File name for the LOAD and SAVE operations.
     * @param playlistId Playlist ID in case of failure of the EXPAND operation.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Broadcast.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers must write the failure status before calling this.
        errorIntent.putExtra(Extras.STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(Extras.FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Records a status change and stores it in SharedPreferences.
     * @param status new PlaylistManager status.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "com.beldavan.ringthonenokiajadul.terlengkap.Audio279815.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // status right after this returns.
                editor.commit();
            }
        }
    }
}
