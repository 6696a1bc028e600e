/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a broadcast. Progress is written as a
 * status name to private shared preferences, so the static isLoading, isSaving and isExpanding
 * checks work from any context. The playlist that a load or expand produces is kept in a static
 * field, which expand and save then read. A CANCEL start is caught in onStartCommand on the main
 * thread, which sets a flag and aborts the running loader or expander before that intent is
 * queued.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279817_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of the static accessors; set here only after a
	 * successful load or expand, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * replaces and uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL start and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences; broadcastError reads this field, not the
	 * stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


//==================================================================================================	
//constructor
	public Audio279817_PlaylistManager() {
		super("Audio279817_PlaylistManager");
	}


//==================================================================================================	
//Static getters and setters	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Reads the persisted status, so the answer reflects whatever the last instance wrote; UNKNOWN
	 * when nothing was stored. Enum.valueOf throws IllegalArgumentException if the stored string
	 * is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here, and as saving in isSaving, since an expand both
		// replaces the current playlist and may be followed by a save.
		return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	


//==================================================================================================	
//Local utility methods	
	private Playlist loadPlaylist(final String filename, final long expiryMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Time is taken before opening, so time spent in open does not add to the
				// playlist's age.
				final long nowMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					final long playlistAge = nowMillis - playlistLoader.timestamp;
					// A zero or negative expiry disables the age check. With the default
					// 86,400,000 ms, a file stamped 25 hours ago has age 90,000,000 and is STALE;
					// a timestamp in the future gives a negative age and is also STALE.
					if (expiryMillis <= 0 || (playlistAge >= 0 && playlistAge <= expiryMillis)){
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a new PlaylistFile wrapping the playlist and announces PLAYLIST_SAVED with
	 * the filename. A null playlist, a null or empty filename, or an IOException all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// Returning here skips the error handling below, which every other path reaches.
				return;
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() blocks until the value is written, keeping the stored status in step with the
		// broadcasts that follow it.
		final SharedPreferences prefs = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, since it is sent as the STATUS extra; filename and playlist ID
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {broadcast.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);}
		if (playlistId != null) {broadcast.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
		sendBroadcast(broadcast);
	}
	

//==================================================================================================	
//Lifecycle methods	
	@Override public void onCreate() {
		super.onCreate();
	}

	//===============================
	@Override public void onDestroy() {
		// A save in progress is not aborted; any other read or write is marked cancelled. The
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	//==================================================================================================	
	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME");
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
				// absent.
				final long expiryMillis = intent.getLongExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, expiryMillis);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null result from a stale, missing or unreadable file is sent as
						// PLAYLIST_NOT_LOADED with the status loadPlaylist left.
						if (playlist == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
						else {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast goes out, so receivers
							// that call getCurrentPlaylist get the new list.
							currentPlaylist = playlist;
							broadcast.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist, so a LOAD or earlier EXPAND must have
				// succeeded first.
				final Playlist baselist = getCurrentPlaylist();
				Playlist playlist = null;
				if (baselist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String filename = null;
					final String baseId = baselist.id;
					// A missing resource ID defaults to 0, which makes getStringArray throw
					// NotFoundException below, ending as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Saving is off when the filename extra is an empty string; otherwise the
					// SAVE_AFTER_EXPANDING extra decides, default false.
					final boolean save = ("".equals(filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME")) ? false : intent.getBooleanExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baselist.id);
					}
					else {
						if (baselist == null) {
							
						}
						else {
							final Resources resources = getResources();
							if (resources == null) {
								
							}
							else {
								playlistExpander = new Playlist.PlaylistExpander(baselist.id, baselist.name);
								if (playlistExpander == null) {
									
								}
								else {
									try {
										final String[] files = resources.getStringArray(filesResId);
										final String[] titles = resources.getStringArray(titlesResId);
										final String[] descriptions = resources.getStringArray(descriptionsResId);
										final String[] trackTypes = resources.getStringArray(trackTypesResId);
										// The expander starts from the base list's four arrays and
										// is then given the four resource arrays; build returns a
										// new playlist, which becomes current only on success.
										playlistExpander.files = baselist.files;
										playlistExpander.titles = baselist.titles;
										playlistExpander.descriptions = baselist.descriptions;
										playlistExpander.trackTypes = baselist.trackTypes;
										playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					// The expander's own cancel flag is checked first, so a cancel during
					// expansion reports CANCELLED_EXPANDING with the base list's ID.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						//cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					}
					else if (!cancelled) {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, baseId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							// Saving runs after the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (save) {savePlaylist(playlist, filename);}
						}
					}
				}
			}
			else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.action.SAVE".equals(action)) {
				// The current playlist is saved; if none exists, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}

	//===============================
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each start arrives, before the intent is queued, so a CANCEL
		// reaches work already running on the worker thread instead of waiting behind it.
		if (intent != null && "com.beldavan.ringthonenokiajadul.terlengkap.Audio279817.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
