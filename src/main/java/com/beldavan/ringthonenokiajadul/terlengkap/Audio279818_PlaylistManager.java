/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, announcing each
 * outcome as a broadcast and persisting a PlaylistStatus in SharedPreferences so other components
 * can poll it through readStatus, isLoading, isExpanding and isSaving. LOAD reads a file, rejects
 * it if too old, and stores the result in the static currentPlaylist. EXPAND merges string-array
 * resources into that playlist and may then save it. SAVE writes currentPlaylist to a file. CANCEL
 * is acted on in onStartCommand on the main thread, where it sets a flag and aborts the file or
 * expander the worker is using.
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

public class Audio279818_PlaylistManager extends IntentService {

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared with other classes
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio279818_PlaylistManager() {

		super("Audio279818_PlaylistManager");

	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	/**
	 * Returns a playlist only when the file opens cleanly and is young enough, leaving status as
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING. With maxAgeMs of 86,400,000 (one day) and a file
	 * written 25 hours ago, ageMs is 90,000,000, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {

		long now;
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			
			try {

				// The time is taken before opening, so the age is measured from the start of the
				// load.
				now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				
				// A cancelled open also lands in ERROR_LOADING here, and onHandleIntent later
				// replaces that with CANCELLED_LOADING.
				if (!(playlistFile.isCancelled() || playlistFile.hasError())) {
					
					// Check if the file is too old
					
					long ageMs = now - playlistFile.timestamp;
					
					// A maxAgeMs of zero or less turns the age check off. A negative age, meaning
					// a timestamp in the future, counts as stale.
					if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs))) {
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						playlist = playlistFile.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
				}
				
			} catch (FileNotFoundException ex) {

				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ex) {

				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return playlist;
		
	}
	
	/**
	 * Reads the name that setStatus stored in the same preferences file and returns UNKNOWN if
	 * none was stored. Enum.valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains("STATUS"))) {
		
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			playlistStatus = PlaylistStatus.valueOf(s);
			
		}
		
		return playlistStatus;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	/**
	 * With a null playlist or a null or empty filename it reports ERROR_SAVING at once. Otherwise
	 * it moves through SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if the
	 * write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile != null) {
				
				try {
					
					playlistFile.write(this, filename);
				
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					
				} catch (IOException ex) {

					ex.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					
				}
			
			}

		}
	
	}
	
	/**
	 * Updates the in-memory status and persists it with commit(), which writes synchronously, so a
	 * component that polls readStatus right after sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {

		status = playlistStatus;
		
		SharedPreferences prefs = this.getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
				
			}
			
		}
		
	}

	/**
	 * The STATUS extra is read from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
		
			intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
			
		}
		
		if (playlistId != null) {

			intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		}
		
		sendBroadcast(intent);
		
	}

	static boolean isExpanding(ContextWrapper context) {

		return (readStatus(context) == PlaylistStatus.EXPANDING);
		
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		
	}
	
	/**
	 * EXPANDING counts as saving as well, because an EXPAND request can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		
	}

	@Override
	public void onDestroy() {

		// A read or write in progress is aborted only when the status is not SAVING, so a save
		// already under way is left to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting())) {
			
			playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			
			playlistExpander.cancel();
			
		}
		
		super.onDestroy();
		
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time. A CANCEL therefore
	 * reaches running work only through onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();
			
			if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is recorded before the filename is checked, so pollers see the request
				// as started even if it fails at once.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAge = intent.getLongExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so an aborted load reports
					// CANCELLED_LOADING even though loadPlaylist has already set ERROR_LOADING.
					if (cancelled || 
						((playlistFile != null) && playlistFile.isCancelled()) || 
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						
						if (playlist != null) {

							Intent resultIntent = new Intent();
							resultIntent.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);

						}
						
					} else {
					
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds the status loadPlaylist left behind: NOT_FOUND, STALE or
						// ERROR_LOADING.
						resultIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(resultIntent);
						
					}

				}
				
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever the last LOAD, EXPAND or setCurrentPlaylist left in the shared
				// field.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					
					String filename = null;
					String playlistId = playlist.id;
					// Each array resource ID defaults to 0 when the extra is missing, and
					// getStringArray then throws Resources.NotFoundException, which ends in
					// ERROR_EXPANDING.
					int resIdAudioFiles = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdAudioTitles = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdAudioDescriptions = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resIdAudioTrackTypes = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveAfterExpanding = false;
					Playlist newPlaylist = null;
					
					if (cancelled) {
						
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
					} else if (playlist != null) {

						filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME");
						// A save is requested only when the filename is not empty and the extra is
						// true. A null filename still passes, and savePlaylist then reports
						// ERROR_SAVING.
						saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
						
						Resources res = getResources();
						
						if (res == null) {
							
							newPlaylist = null;
							
						} else {
							
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (playlistExpander != null) {

								try {
									String[] audioFiles = res.getStringArray(resIdAudioFiles);
									String[] audioTitles = res.getStringArray(resIdAudioTitles);
									String[] audioDescriptions = res.getStringArray(resIdAudioDescriptions);
									String[] audioTrackTypes = res.getStringArray(resIdAudioTrackTypes);

									// The expander starts from the existing lists, and expand adds
									// the resource arrays to them.
									playlistExpander.files = playlist.files;
									playlistExpander.titles = playlist.titles;
									playlistExpander.descriptions = playlist.descriptions;
									playlistExpander.trackTypes = playlist.trackTypes;
								
									// If any resource lookup throws, newPlaylist stays null and
									// the request ends in ERROR_EXPANDING below.
									newPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
								
							} else {
								
								newPlaylist = null;
								
							}
						
						}
						
					} else {
						
						newPlaylist = null;

					}
					
					// A cancelled expander takes priority over any playlist it returned.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null) {

							Intent resultIntent = new Intent();
							resultIntent.setAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							resultIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(resultIntent);

						}

						if (saveAfterExpanding) {
							
							// The status goes on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);

						}

					} else if (!cancelled) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
						
				} else {
					
					// With no current playlist there is no id to send, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
				
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.action.SAVE".equals(action)) {
				
				// savePlaylist sets SAVING again when the filename is valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.action.CANCEL".equals(action)) {

				// This case is handled in onStartCommand, just included here for reference
				
			}
				
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;
				
				if (playlistFile != null) {
					
					playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;

				}

				if (playlistExpander != null) {
					
					playlistExpander.cancel();
					
				}
				
				stopSelf();

			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
