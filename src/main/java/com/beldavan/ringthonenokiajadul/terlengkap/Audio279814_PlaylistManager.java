/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * The working playlist lives in a static field: LOAD and EXPAND replace it on success, and SAVE
 * writes it to a file. Each step's status is kept in a volatile field and in a private
 * SharedPreferences entry, so the static helpers can report progress from any Context. Results go
 * out as broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name and
 * the filename or playlist id. A CANCEL intent is handled in onStartCommand on the main thread and
 * sets flags that the worker checks after loading or expanding.
 */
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

public class Audio279814_PlaylistManager extends IntentService {
    /**
     * Working playlist shared by every instance and by callers through the static getter and
     * setter.
     */
    private static Playlist currentPlaylist = null;

    /**
     * It is written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set, it stays set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file reader or writer in use, so that CANCEL or onDestroy can set its abort reason
     * while the worker is inside it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus, and broadcastError reads it, so the status must
     * be set before broadcasting.
     */
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opens without error, is not empty and is fresh;
     * every other outcome returns null and leaves the reason as the stored status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long currTime = 0, age = 0;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                currTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.hasError() && !loader.isEmpty()) {
                    age = (currTime - loader.timestamp);

                    // A maxAgeMillis of 0 or less turns the age check off, and a file timestamp in
                    // the future counts as stale. With the one-day default, a file written 25
                    // hours ago has an age of 90,000,000 ms. That is above 86,400,000, so the file
                    // is STALE and is not read.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from preferences so other components can poll it, giving UNKNOWN when
     * nothing was stored. Enum valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. On success, a
     * PLAYLIST_SAVED broadcast carries the filename, and an IOException falls through to the same
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast a message that the playlist has been saved.
                Intent i = new Intent();
                i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call right after this returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, not a parameter, and filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving for these checks.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name labels the worker thread, and status starts at UNKNOWN so broadcastError has a
     * value before any setStatus call.
     */
    public Audio279814_PlaylistManager() {
        super("Audio279814_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    // Called when the service is created for the first time.
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Called when the service is released.
    @Override
    public void onDestroy() {
        // A loader that is reading or writing is marked CANCELLED, except while the status is
        // SAVING, which lets a save finish.
        if (status == PlaylistStatus.SAVING || loader == null || (!loader.isReading() && !loader.isWriting()))
            { ; }
        else
            loader.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;

        // The expander is cancelled only if it is running or pending.
        if (expander == null || (!expander.isRunning() && !expander.isPending()))
            { ; }
        else
            expander.cancel();

        super.onDestroy();
    }

    // Called when the service is asked to handle an intent.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Load the playlist from its file.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day.
            final long maxAgeMillis = intent.getLongExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename fails before any file access.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancellation is checked before the null playlist case.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast a message that the playlist has been loaded.
                        Intent i = new Intent();
                        i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // Broadcast a message that the playlist has not been loaded.
                    Intent i = new Intent();
                    i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set by loadPlaylist.
                    i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(i);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the current playlist and optionally save the result to file.
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static field once, so the whole expansion works on one playlist.
            final Playlist playlist = currentPlaylist;
            Playlist expanded = null;

            if (playlist != null) {
                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME");
                // The boolean extra is read for any filename except an empty one, including null;
                // a null name then ends in ERROR_SAVING from savePlaylist.
                boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
                Resources resources = null;
                String[] files = null, titles = null, descriptions = null;
                String[] trackTypes = null;

                // A cancel that arrived before this intent ran reports CANCELLED_EXPANDING here,
                // and the !cancelled test further down keeps it from also sending ERROR_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist == null || (resources = getResources()) == null) {
                    ;
                } else {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        // Resource ids default to 0 when the extra is missing, and getStringArray
                        // then throws Resources.NotFoundException, which ends in ERROR_EXPANDING.
                        try {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy over existing files, descriptions, etc. from playlist
                            expander.files = playlist.files;
                            expander.descriptions = playlist.descriptions;
                            expander.titles = playlist.titles;
                            expander.trackTypes = playlist.trackTypes;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // An expander cancelled during expand takes priority over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expanded != null) {
                        // Broadcast a message that the playlist has been expanded.
                        Intent i = new Intent();
                        i.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in LOAD.
                        currentPlaylist = expanded;
                        i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(i);
                    }

                    // Now we've got the expanded playlist, write it back out to the file.
                    if (saveAfterExpanding) savePlaylist(expanded, filename);
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save the currently loaded playlist for future reference.
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename extra, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME"));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    // Called each time a new command sent via an intent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
        // expand that the worker is running. The CANCEL intent is still handed to super and later
        // reaches the empty branch in onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Commands
    static final String ACTION_LOAD = "com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.action.CANCEL";

}
