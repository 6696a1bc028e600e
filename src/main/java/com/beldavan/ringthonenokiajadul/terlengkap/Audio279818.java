/*
 * Shows a playlist of tracks in a list with a bottom bar of transport controls, and drives
 * playback by sending action intents to a bound AudioService. onStart binds the player service and
 * registers three broadcast receivers, and onStop undoes all of it. The receivers copy player
 * state into the seek bar, title and play/pause buttons, and swap in playlists that
 * Audio279818_PlaylistManager loads or expands. The local playlist field and the service's
 * playlist are kept in step, and isPlayingPlaylist gates most UI updates on both being the same
 * playlist. Shuffle and repeat modes persist in shared preferences. Long-press menu actions can
 * set a track as a sound after permission checks, share it, or show its metadata in a dialog.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The implemented interfaces route control-button taps, row taps and row long-press menus back
 * into this activity. The fields playlist, audioService and cacheService are the shared state that
 * almost every method reads, and each of them can be null at any time, so callers check them
 * before use.
 */
public class Audio279818 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Copies AudioService broadcasts into the bottom bar. isPlayingPlaylist filters out every
	 * broadcast unless the service holds the same playlist this screen shows, so a track playing
	 * from another playlist never moves this seek bar or changes this title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
					// Get state info
					String stateString = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.STATE");
					intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);

					// Update TextView
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// A new track is loading. The title comes from the service, the pause
						// button shows ahead of playback, any paused-time blinking stops with the
						// time left visible, and the seek bar and clock return to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Reset seekbar
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// updateSeekBar reads duration and position again, and restarts the
						// one-second progressUpdater loop if the service reports playing.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// While paused, the blinker keeps toggling the current-time label until a
						// Preparing, Playing or Stopped broadcast stops it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							// onStop sets seekBar to null, so the view is looked up again before
							// it is reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared unless it already shows the no-track message,
							// which leaves that message on screen after a stop.
							String noTrackMessage = getString(R.string.no_track);
							if (statusText != null) {
								if (!statusText.equals(noTrackMessage)) {
									setTrackTitle("");
								}
							}
							break;
						default:
							break;
					}

					// All rows are redrawn after every state change, so each row reflects the new
					// playback state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					syncCache();
				} else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
					// The SEEK_POSITION extra becomes the progress value as is. It shares units
					// with getDuration, which updateSeekBar uses for setMax, and it is formatted
					// with the same TimeFormat as the duration.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				} else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text shows the no-track message. Non-empty text that
					// arrives while the service is stopped is blanked, unless the title already
					// shows the no-track message. Example: stopped, title "Song A", new text "Song
					// B": the title becomes "".
					String nowPlaying = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.NOW_PLAYING_TEXT");
					String noTrackMessage = getString(R.string.no_track);
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = noTrackMessage;
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(noTrackMessage)) {
										nowPlaying = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR".equals(action)) {
					// A null ERROR_MESSAGE leaves the current title unchanged; otherwise the
					// message replaces the title.
					String errorMessage = intent.getStringExtra ("com.beldavan.ringthonenokiajadul.terlengkap.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles replies to the LOAD and EXPAND requests sent to the playlist manager. The new
	 * playlist is read from the manager's static getCurrentPlaylist, not from the broadcast
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is evaluated against the old playlist, before the field is replaced. It
				// stays true when the service exists and either holds no playlist or holds the
				// same playlist as the old one.
				boolean playerHandlesUpdates = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playerHandlesUpdates = false;
				}
				// The repeat and shuffle choices stored in preferences replace whatever modes the
				// loaded playlist carried, so user choices survive a reload.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio279818_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Moves the service's current-track position into the new playlist and hands
					// it to the service before the list is redrawn.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// savePlaylist also sets the manager's current playlist to this object before
					// it sends the SAVE request.
					savePlaylist();
					if (playerHandlesUpdates) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After a reload, a paused track on this playlist must blink again, because
					// updateSeekBar does not start the blinker.
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist is loaded, the list is rebuilt by asking the manager to
				// expand it instead.
				expandPlaylist();
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Works like the loaded case but saves nothing here, since the EXPAND request
				// already asks the manager to save after expanding. The spinner stops even when
				// the manager returned no playlist.
				boolean playerHandlesUpdates = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playerHandlesUpdates = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist expandedPlaylist = Audio279818_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (playerHandlesUpdates) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is to stop the refresh spinner. A
				// STATUS string that is not a PlaylistStatus constant name makes valueOf throw.
				String status = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Async task to sync cached file data with the playlist
	 *
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio279818 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true only when a cached flag or a play status is written. Re-queued
			// downloads do not set it.
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Storage readiness and the queued-refresh setting are read once per run, not once
				// per item.
				boolean storageReady = CacheSettings.isStorageAvailable();
				boolean allowQueuedRefresh = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// When the service plays another playlist, the track to compare is
					// AudioItem.empty(). Status changes below also need
					// audioServicePlaylistMatches, so no entry is marked as live in that case.
					boolean audioServicePlaylistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = null;
					if (audioServicePlaylistMatches) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked for each item, so the cancel(true) in onStop ends the loop
						// between items.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							boolean currentTrackIsLoaded = item.isSameTrack(currentTrack);
							if (activity.cacheService.hasItem (cacheKey)) {
								CacheItem cacheItem = activity.cacheService.getItem(cacheKey);

								// Drop the cached flag unless the cached file can still be found
								if (cacheItem.cached && !(storageReady && isCachedFile(activity, cacheKey))) {
									activity.cacheService.setCached(cacheKey, false);
									result = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// QUEUED entries are requested again only for downloadable,
								// non-stream items. The last download argument is the auto-play
								// flag, the same one the context menu passes, so a refresh never
								// starts playback.
								if (allowQueuedRefresh && status == CacheItem.CacheState.QUEUED) {
									// Refresh QUEUED entries if allowed
									if (item.isDownloadable() && !item.streamInfo.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry for a track that is no longer
									// loaded in this playlist is reset to STOPPED.
									if (!audioServicePlaylistMatches || !currentTrackIsLoaded) {
										activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The loaded track's status is written to match the player, STREAMING,
							// PLAYING or PAUSED. This runs whether or not hasItem found an entry
							// for the key.
							if (audioServicePlaylistMatches) {
								if (currentTrackIsLoaded) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
											result = true;
										} else {
											activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
											result = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// With no player bound, only stale cached flags are cleared and play states
					// are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheKey = item.uri;
							if (activity.cacheService.hasItem (cacheKey)
									&& activity.cacheService.getItem (cacheKey).cached
									&& !(storageReady && isCachedFile(activity, cacheKey))) {
								activity.cacheService.setCached(cacheKey, false);
								result = true;
							}
						}
					}
				}
			}
			return new Boolean (result);
		}
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled run redraws nothing, even if it changed entries before it stopped.
			if (!isCancelled()) {
				Boolean changed = (Boolean) result;
				if (changed) {
					if (activity.recycler != null) {
						RecyclerView.Adapter adapter = activity.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether up-navigation is possible with
	 * the "material" style.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	/**
	 * The last toolbar swatch color, which is also applied as the controls background.
	 */
	private int toolbarColor;
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Audio279818.CacheSyncTask cacheSyncTask;

	/**
	 * Text for the track-info dialog. fillTrackInfo writes these fields, onCreate restores them
	 * after recreation, and onPrepareDialog shows them.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description. It is saved across recreation and set back
	 * to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is meant to be visible. Its button and cancel listeners clear it,
	 * and onCreate reads it to choose a zero maxAge for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * knows that a fetch was in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * hasNewInfo compares stream URLs against this value. A stream whose URL equals it is shown
	 * with empty metadata instead of being fetched.
	 */
	volatile String lastBadHtml;
	/**
	 * The single running info loader. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and set to null by showTrackInfo once results arrive.
	 */
	TrackInfoLoader pendingTask;
	/**
	 * -1 means not yet chosen; onCreate replaces it with LabelResolver's default label.
	 */
	int labelId = -1;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored, so the title survives
	 * recreation even before the service reconnects.
	 */
	private String statusText;
	/**
	 * The blinker's phase; it flips on each tick.
	 */
	private boolean blinkOn = false;
	private int lastRotation = -1;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start the spinner later.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh menu item is kept; only expandable playlists set it.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True only for a fresh start with no saved state. The first of onServiceConnected or
	 * refreshList that finds both playlist and service present clears it, starting track 0 when
	 * the service is stopped or paused on another list.
	 */
	private boolean initialLoad;
	private boolean retainingConfig;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread
	 * even when callers are on background threads.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * One toast is reused, so a new message replaces the old one instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * These starting values are overwritten by applyColors, which onCreate calls before any icon
	 * is tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes from the binder's serviceRef. The code below calls
			// getPlaybackState without a null check, so it needs get() to return a live service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service already holds a non-empty copy of the same playlist, that object
			// replaces the local one so that both sides share the current index and state. If the
			// service holds no playlist or an empty one, the local playlist is pushed to it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Fresh start: begin playing the first track once the service is available, if it
				// is stopped or paused on another list.
				if (initialLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}

			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;
	/**
	 * True while a bind is in flight. It stops onStart from binding twice, and only onStop clears
	 * it.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Points the cache service at this activity's cache file before any lookups.
			cacheService.switchCache("Audio279818_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// loadTask is cleared when the cache service disconnects.
			loadTask = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Each tick flips currentTimeView between visible and invisible. Every place that calls stop()
	 * also forces the view visible, so the label never stays hidden.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility (View.VISIBLE);
				} else {
					currentTimeView.setVisibility (View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Reschedules itself every 1000 ms while the service reports playing. The loop ends at the
	 * first tick where it is not playing, or when audioService or seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 marks an unknown position; the clock then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Carry a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm) and its row index
	 * through permission dialogs and callbacks. -1 means no request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	/**
	 * The refresh menu item, or null when the menu is not built or refresh was removed.
	 */
	private MenuItem refreshItem;

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex (position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle (item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279818_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		// Up-navigation is offered only when the shared helper finds a reachable parent for the
		// "material" style.
		return navigationHelper.supportsStyle(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A web link adds a space and the uri. With no title the uri is used,
	 * and a null track formats the listening_to string with "".
	 */
	private String describeTrack (AudioItem track) {
		// Set message depending on track properties
		String description = "";
		if (track != null) {
			description = track.title;
			if (description != null && description.length() > 0) {
				String title = track.title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				String suffix = "";
				// With a title but no artist, album or year, the title alone is used, with no
				// parentheses.
				if (!haveArtist && !haveAlbum && !haveYear) {
					// No usable metadata, use title only
					suffix = title;
				} else {
					// Build suffix from parts
					suffix = title + " (";
					if (haveArtist) {
						suffix += artist;
						if (haveAlbum) {
							suffix += ", " + album;
						}
						if (haveYear) {
							suffix += ", " + year;
						}
					} else if (haveAlbum) {
						suffix += album;
						if (haveYear) {
							suffix += ", " + year;
						}
					} else if (haveYear) {
						suffix += year;
					}
					suffix += ")";
				}

				if (track.showsUri()) {
					if (suffix.length() > 0) {
						suffix += " ";
					}
					suffix += track.uri;
				}

				description = suffix;
			} else {
				description = track.uri;
				if (description == null || description.length() == 0) {
					description = "";
				}
			}
		}

		// Every path ends here, so the result is always the listening_to string with the
		// description inserted.
		description = getString (R.string.listening_to, description);
		return description;
	}

	/**
	 * Second step of set-as-sound, after the write-settings check. The request type doubles as the
	 * permission request code, so onRequestPermissionsResult can tell ringtone, notification and
	 * alarm apart.
	 */
	private void saveWithStoragePermission (int requestType, int index) {
		// Remember params for permissions callback
		pendingRequestType = requestType;
		pendingItemIndex = index;

		// Check permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog comes first. Its positive button
			// re-requests permission with the stored type, and any other outcome clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a dialog with rationale.
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case Dialog.BUTTON_POSITIVE: {
								// Positive button clicked
								ActivityCompat.requestPermissions(Audio279818.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default: {
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog (rationale, okListener, cancelListener);
			} else {
				// Request permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Save
			switch (requestType) {
				case 1: { // Ringtone
					setAsSound (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: { // Notification
					setAsSound (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: { // Alarm
					setAsSound (pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			// Reset the request info
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Starts SetRingtoneService with the item, the playlist folder and the sound type. It refuses
	 * with a toast when external storage is not mounted, the index is invalid, the item is a live
	 * stream, or a ringtone is wanted on a device with no phone. Results come back as
	 * SetRingtoneReceiver broadcasts.
	 */
	private void setAsSound (int index, int soundType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are allowed; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName (int soundType) {
		String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					// Play or resume the current track
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent i = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
						i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
						startService(i);
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					// Pause
					if (audioService != null) {
						Intent i = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case R.id.stop:
					// Stop
					if (audioService != null) {
						Intent i = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case R.id.prev:
					// Play previous track
					if (isPlayingPlaylist()) {
						Intent i = new Intent (audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(i);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					// Play next track
					if (isPlayingPlaylist()) {
						Intent i = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
						startService(i);
					} else {
						if (playlist != null) {
							playlist.next (Playlist.Trigger.MANUAL);
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Toggle shuffle mode
					Playlist.ShuffleMode shuffleMode = loadShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Toggle repeat mode
					Playlist.RepeatMode repeatMode = loadRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: { // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							saveWithStoragePermission (1, index);
						} else {
							requestWriteSettingsPermission (1, index);
						}
					}
					handled = true;
					break;
				}
				case 2: { // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveWithStoragePermission (2, index);
						} else {
							requestWriteSettingsPermission (2, index);
						}
					}
					handled = true;
					break;
				}
				case 3: { // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveWithStoragePermission (3, index);
						} else {
							requestWriteSettingsPermission (3, index);
						}
					}
					handled = true;
					break;
				}
				// Shares the description of the row's track, or a generic listening_to text with
				// the theme label when the description is empty.
				case 4: { // Share
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String description = describeTrack(track);

								// Fall back to a generic text if no track description is available
								if (description.length() == 0) {
									description = getString(R.string.listening_to, LabelResolver.getLabel(this, labelId));
								}

								// Build the send intent
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Start an activity for the send intent
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				}
				// Dialog 3 is the progress dialog. onPrepareDialog reads pendingTrack and starts
				// the metadata fetch.
				case 6: { // Show track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.streamInfo.isLive();
							// Show metadata
							pendingTrack = track;
							final int EXPECT_METADATA_ID = 3;
							showDialog(EXPECT_METADATA_ID);
						}
					}
					handled = true;
					break;
				}
				case 11: { // Download
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						// Only downloadable, non-stream tracks are fetched. Without a bound cache
						// service, the same request goes to AudioCacheService as a DOWNLOAD
						// intent.
						if (track != null && track.isDownloadable() && !track.streamInfo.isLive()) {
							final boolean autoPlay = true;
							if (cacheService != null) {
								cacheService.download (track.uri, false, autoPlay);
							} else {
								Intent i = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", track.uri);
								i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", autoPlay);
								startService(i);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				}
				case 12: { // Download without autoplay
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.streamInfo.isLive()) {
							final boolean autoPlay = false;
							if (cacheService != null) {
								cacheService.download (track.uri, false, autoPlay);
							} else {
								Intent i = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", track.uri);
								i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", autoPlay);
								startService(i);
							}
						}
					}
					handled = true;
					break;
				}
				case 13: { // Cancel download
					// Cancelling needs a bound cache service; otherwise nothing is sent.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					handled = true;
					break;
				}
				case 14: { // Play track
					playTrack(index);
					getEventPrefix();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case 15: { // Play track
					playTrack(index);
					getEventPrefix();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case 16: { // Pause
					// Is this the track that is currently set?
					boolean isCurrentTrack = false;
					// Pause acts only when the service plays this playlist and this row is its
					// current track.
					if (audioService != null && playlist != null) {
						boolean audioServicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioServicePlaylistMatches) {
							isCurrentTrack = playlist.isCurrentIndex(index);
						}

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent i = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
					}

					handled = true;
					break;
				}
				case 17: { // Stop
					// Is this the track that is currently set?
					boolean isCurrentTrack = false;
					if (audioService != null && playlist != null) {
						boolean audioServicePlaylistMatches = playlist.isSamePlaylist (audioService.getPlaylist());
						if (audioServicePlaylistMatches) {
							isCurrentTrack = playlist.isCurrentIndex(index);
						}

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay (false);

							Intent i = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}

					handled = true;
					break;
				}
				case 18: { // Reset
					// Is this the track that is currently set?
					boolean refreshList = false;
					if (audioService != null && playlist != null) {
						boolean audioServicePlaylistMatches = playlist.isSamePlaylist (audioService.getPlaylist());
						boolean isCurrentTrack = false;
						if (audioServicePlaylistMatches) {
							isCurrentTrack = playlist.isCurrentIndex(index);
						}

						// For the loaded track the player seeks to 0 and the cached progress
						// resets. For other tracks only the cached progress resets, and the rows
						// redraw only if the cache service was bound.
						if (isCurrentTrack) {
							// Reset playback position
							audioService.startIndex = 0;
							audioService.setAutoPlay (false);
							audioService.seekTo (0);

							if (cacheService != null) {
								cacheService.setProgress (playlist.getUri(index), 0);
							}
							refreshList = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress (playlist.getUri(index), 0);
								refreshList = true;
							}
						}

						if (refreshList) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				}
				case 19: { // Delete from cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService != null) {
								// Without a bound cache service, deletion is sent to
								// AudioCacheService as a DELETE intent.
								cacheService.deleteItem (track.uri);
							} else {
								Intent i = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", track.uri);
								startService(i);
							}
						}
					}
					handled = true;
					break;
				}
			}
		}

		boolean result = handled;
		// Only unhandled groups reach the superclass.
		if (!result) {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio279818_activity_title);

		ViewStub bottomBarStub = (ViewStub) findViewById(R.id.music_controls);
		if (bottomBarStub != null) {
			bottomBarStub.setLayoutResource (R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			bottomBarStub.setInflatedId (ViewStub.NO_ID);
			View bottomBarView = bottomBarStub.inflate();

			if (bottomBarView == null) {
				bottomBarStub.setVisibility (View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener (this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener (this);
		}

		ImageButton prev = (ImageButton) findViewById (R.id.prev);
		if (prev != null) {
			prev.setOnClickListener (this);
		}

		ImageButton next = (ImageButton) findViewById (R.id.next);
		if (next != null) {
			next.setOnClickListener (this);
		}

		ImageButton shuffle = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener (this);
		}

		ImageButton repeat = (ImageButton) findViewById (R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener (this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// improve performance if you know that changes in content
		// do not change the layout size of the RecyclerView
		recycler.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager (this);
		recycler.setLayoutManager (layoutManager);

		if (labelId == -1) {
			labelId = LabelResolver.resolve (this);
		}

		boolean restoreInfo = false;
		// restoreInfo marks that a metadata fetch was in progress when the state was saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable ("GettingTrackInfo");
			if (pendingTrack != null) {
				restoreInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString ("StatusText");
			if (statusText != null) {
				setTrackTitle (statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		initialLoad = savedInstanceState == null;
		// While the manager is already loading, no new request is made; the refresh flags are set
		// and the spinner shows if it is expanding.
		boolean isLoading = Audio279818_PlaylistManager.isLoading(this);
		if (!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio279818_track_types, R.array.Audio279818_track_files);
			// Expandable playlists load from the stored JSON with a maximum age of 24*60*60*1000 =
			// 86,400,000 ms. When the info dialog is being restored, 0 is passed instead.
			if (playlistExpandable) {
				needRefresh = true;
				boolean useOldValue = showingTrackInfo || restoreInfo;
				long maxAge = 24 * 60 * 60 * 1000;
				if (useOldValue) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Set up playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
				builder.path = "Audio279818/" + "playlist_765243_417767_279818";
				Playlist.PlaylistExpander trackBuilder =
						builder.addTracks (this, R.array.Audio279818_track_files, R.array.Audio279818_track_titles, R.array.Audio279818_track_descriptions, R.array.Audio279818_track_types);
				trackBuilder.source = Playlist.Source.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio279818_track_types, R.array.Audio279818_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio279818_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.init(this, adContainer);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyColors (-1);
	}

	private void showConfirmDialog (String rationale, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage (rationale).setPositiveButton (android.R.string.ok, okListener).setNegativeButton (android.R.string.cancel, okListener).setOnCancelListener (cancelListener).create().show();
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				// Inflate the view
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate (R.layout.audio_track_info, null);

				// Add view to the dialog
				dialog = new AlertDialog.Builder (this).setTitle(R.string.audio_context_menu_track_info).setView (trackInfoView).setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener (new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				// Create progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				String progressMessage = getString(R.string.getting_track_info);
				progressDialog.setMessage(progressMessage);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling does nothing unless a fetch is running. Otherwise it cancels
						// the task, forgets the track and removes the dialog, so it is built again
						// next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							final int EXPECT_METADATA_ID = 3;
							removeDialog(EXPECT_METADATA_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog (id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate (R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any pending async task
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;
		audioService = null;
		unbindService(cacheConnection);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// This item only shows a toast; it never scrolls the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Reload the playlist
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// Prefers the service's loaded track title, skipping it when it equals the no-track
			// text, and adds the uri for web links. Otherwise it uses describeTrack on the
			// playlist's current item, and falls back to a generic theme-label text.
			case R.id.share: {
				// Get the current track, if any
				String description = "";
				String shareTrackTitle;
				AudioItem currentTrack = null;
				if (audioService != null && audioService.isPrepared()) {
					shareTrackTitle = audioService.getNowPlayingText();
					if (shareTrackTitle != null && shareTrackTitle.length() > 0 && !shareTrackTitle.equals(getString(R.string.no_track))) {

						description = getString(R.string.listening_to, shareTrackTitle);
					}
					currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.showsUri()) {
						if (description.length() > 0) {
							description = description + " ";
						}
						description = description + currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					currentTrack = playlist.getCurrentItem();
					description = describeTrack(currentTrack);
				}

				// Fall back to a generic text if no track description is available
				if (description.length() == 0) {
					description = getString(R.string.listening_to, LabelResolver.getLabel(this, labelId));
				}

				// Build the send intent
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType ("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);

				// Start an activity for the send intent
				startActivity (sendIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved on every pause, so the next refreshList can restore it.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Returns true only for a non-null value that differs from lastBadHtml; null always gives
	 * false.
	 */
	private boolean hasNewInfo (String uri) {
		boolean isNew = false;
		if (uri != null) {
			if (!uri.equals (lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById (R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString (R.string.track_has_no_title));
							}
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById (R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility (View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility (View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility (View.GONE);
							}
							if (textView != null) {
								textView.setVisibility (View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById (R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility (View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility (View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility (View.GONE);
							}
							if (textView != null) {
								textView.setVisibility (View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById (R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility (View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility (View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility (View.GONE);
							}
							if (textView != null) {
								textView.setVisibility (View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility (View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility (View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility (View.GONE);
							}
							if (textView != null) {
								textView.setVisibility (View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById (R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility (View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility (View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after layout, when the
									// description has its height; scrolling earlier would have
									// nothing to scroll.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility (View.GONE);
							}
							if (textView != null) {
								textView.setVisibility (View.GONE);
							}
						}
					}
				}
				break;
			}
			// Dialog 3 starts the fetch. Streams use MetadataTask on the uri unless hasNewInfo
			// rejects it, asset tracks read a file descriptor from the assets, and other tracks
			// are read by local path. Each task reports back through a listener or callback.
			case 3: {
				// Get track info in background
				AudioItem track = pendingTrack;
				if (track != null) {
					boolean isStream = track.streamInfo.isLive();
					if (isStream) {
						String url = track.uri;
						if (hasNewInfo (url)) {
							pendingTrack = track;

							AudioTrackCallback cb = new AudioTrackCallback (this, track);
							MetadataTask task = new MetadataTask (cb);
							pendingTask = task;
							task.execute (new String[]{url});
						} else {
							showTrackInfo (track, StreamMetadata.empty());
						}
					} else {
						pendingTrack = track;

						TrackInfoListener listener = new TrackInfoListener (this, track);
						if (track.isAsset()) {
							// Get the file from the app's assets folder
							AssetTrackInfoTask task = new AssetTrackInfoTask (listener);
							pendingTask = task;
							
							try {
								String path = track.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path. Example:
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute (new AssetFileDescriptor[]{getAssets().openFd (path)});
							} catch (IOException ioEx) {
								ioEx.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (uiHandler != null) {
									uiHandler.post(new TrackInfoShowTask(this, track));
								}
							}
						} else {
							// Get the file from local storage
							LocalTrackInfoTask task = new LocalTrackInfoTask (listener);
							pendingTask = task;
							task.execute (new String[]{track.uri});
						}
					}
				} else {
					// With no pending track, an error task is posted.
					if (uiHandler != null) {
						uiHandler.post (new TrackInfoErrorTask (this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Set shuffle mode in submenu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked (true);
				}
			}
		}

		// Set repeat mode in submenu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked (true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: { // Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: { // Notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: { // Alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset the request info
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio279818_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedState) {
		super.onRestoreInstanceState (savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);

		if (pendingTrack != null) {
			outState.putParcelable ("GettingTrackInfo", pendingTrack);
		}
		outState.putString ("LastBad7Html", lastBadHtml);
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null) {
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean ("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean ("NeedRefreshAction", needRefresh);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		outState.putString ("StatusText", statusText);
	}

	/**
	 * Asks the playlist manager to load the stored JSON. The answer arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist (long maxAgeMilliseconds) {
		Intent playlistIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.action.LOAD", null, this, Audio279818_PlaylistManager.class);
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279818_playlist.json");
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to player service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the player service if it is not running; the reply arrives
			// in playerConnection.
			Intent i = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
			bindService (i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to activity updater
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				registerReceiver(stateReceiver, filter);
			}
		}

		// Connect receiver for set ringtone events
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver ();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Connect receiver for playlist events
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the bar at once; before the service binds it only disables the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			boolean saving = Audio279818_PlaylistManager.isSaving(this);
			if (!saving) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from player component and service
		if (serviceBinding) {
			// Both flags are cleared, so the next onStart binds again.
			unbindService (playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Disconnect from activity updater
		if (stateReceiver != null) {
			unregisterReceiver (stateReceiver);
			stateReceiver = null;
		}

		// Disconnect from set ringtone events
		if (ringtoneReceiver != null) {
			unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Disconnect from playlist events
		if (playlistReceiver != null) {
			unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady (int toolbarColor, int textAndButtonColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyColors (textAndButtonColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means the text color is read from the toolbar_theme style. The inactive color, used for
	 * the shuffle and repeat indicators, is derived from the active one through that same theme.
	 */
	private void applyColors (int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			// Request color from the toolbar_theme tag
			int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeContext(this, toolbarThemeId));
			}
		} else {
			activeColor = toolbarTextColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeAttrId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0) {
			inactiveColor = ThemeAttrs.getDimmedColor (ThemeAttrs.getThemeContext(this, toolbarThemeAttrId), activeColor);
		}

		ImageView play = (ImageView) findViewById (R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById (R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById (R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById (R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById (R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById (R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById (R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById (R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById (R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Looks up the seek bar on every call. It is enabled only when the service plays this
	 * playlist, and then it gets the duration, position and total time, restarts progressUpdater
	 * while playing, and gets a listener that seeks on user drags.
	 */
	private void updateSeekBar() {
		// Update the seekbar
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar != null) {
			boolean playerHandlesUpdates = isPlayingPlaylist();

			if (audioService != null && playerHandlesUpdates) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax (audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress (position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed (progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress (0);
				}

				// When progress changes, notify the player
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set in code also fires this callback, and
						// the fromUser check stops it from seeking the player.
						if (fromUser) {
							if (audioService != null) {
								boolean playerHandlesUpdates = isPlayingPlaylist();
								if (playerHandlesUpdates) {
									audioService.seekTo (progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A true argument is downgraded to false unless the service plays this playlist, so the play
	 * button always shows while another playlist is playing.
	 */
	private void updatePlayPauseButtons (boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isPlayingPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist must be handed to the manager through
	 * setCurrentPlaylist before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.action.SAVE", null, this, Audio279818_PlaylistManager.class);
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279818_playlist.json");
		Audio279818_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private static String getEventPrefix() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the key to a file path through the activity's cache service. It returns false when the
	 * service is not bound, the path is null or empty, or the file does not exist.
	 */
	static boolean isCachedFile (Audio279818 activity, String path) {
		boolean result = false;
		if (activity.cacheService != null) {
			if (path != null && path.length() > 0) {
				String cachePath = activity.cacheService.getPath(path);
				File file = new File (cachePath);
				if (file.exists()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Sets the playlist cursor, takes the item from the adapter, and starts playing only when the
	 * item exists and the service is bound. If the service binding was lost, it binds again with
	 * the same intent.
	 */
	private void playTrack (int trackIndex) {
		// Update playlist's start track index
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the track item
		AudioItem playItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) {
			playItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (playItem != null && audioService != null) {
			audioService.setPlaylist (playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX", trackIndex);
			startService(i);

			// Clearing titleView lets the next updateSeekBar set the title from the service.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService (i, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * For streams with metadata, the song title goes under the track title. Example: "Radio",
	 * separator, separator, "Song" shows as Radio, a blank line, then Song. The stream section
	 * lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * always cleared.
	 */
	private void fillTrackInfo(AudioItem track, StreamMetadata metadata) {
		// Set title properties
		String separator = System.getProperty("line.separator");
		if (metadata != null && metadata != StreamMetadata.empty()) {
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}

		// Set other fields
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * The fetch has ended: track info is no longer loading.
	 */
	void hideLoadingIndicator() {
		pendingTrack = null;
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
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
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
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * May be called from a loader callback. The UI work is posted to uiHandler, which removes the
	 * progress dialog, fills the fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
		pendingTask = null;
		pendingTrack = null;
		if (uiHandler != null) {
			uiHandler.post (new Runnable() {
				@Override
				public final void run() {
					final int EXPECT_METADATA_ID = 3;
					removeDialog (EXPECT_METADATA_ID);

					fillTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					final int EXPECT_TRACK_INFO_ID = 2;
					showDialog (EXPECT_TRACK_INFO_ID);

					hasNewInfo(track.uri);
				}
			});
		}
	}

	/**
	 * If the service's playlist differs from the local one, it must be the same playlist as
	 * newPlaylist, or the service is left untouched. The service's index is kept while it still
	 * points to the playing track; otherwise the track is searched in newPlaylist by item, then by
	 * uri. Playback state is copied before the service gets newPlaylist.
	 */
	private void syncServicePlaylist (Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the player's current track in the new playlist
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newTrackIndex = newPlaylist.indexOf(currentTrack);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					// If we now have a track index, set the new playlist current index to it
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * First step of set-as-sound when the app may not write system settings. The positive button
	 * opens the system screen for this package with request code 50, which onActivityResult
	 * handles.
	 */
	private void requestWriteSettingsPermission (int requestType, int index) {
		// Remember params for permissions callback
		pendingRequestType = requestType;
		pendingItemIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick (DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case Dialog.BUTTON_POSITIVE: {
						// Positive button clicked
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData (Uri.parse ("package:com.beldavan.ringthonenokiajadul.terlengkap"));
						startActivityForResult(intent, 50);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default: {
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Check the request code
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					saveWithStoragePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

	/**
	 * System-settings write permission only exists from API 23; older versions always report true.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * Assumes a phone when the telephony service is unavailable. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhone() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				// No phone
				result = false;
			}
		}
		return result;
	}

	/**
	 * If the refresh item does not exist yet, the request is recorded so onCreateOptionsMenu can
	 * start the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressPending = false;
	}

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. After onServiceConnected it can be the same object the
	 * service holds.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private CacheStore loadTask;
	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Looks up the view once and caches it; it does nothing if the layout has no such view.
	 */
	private void setCurrentTime (String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText (time);
		}
	}

	private void setTotalTime (String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById (R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText (time);
		}
	}

	private void showMessage (String message) {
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
	 * SHUFFLE keeps the current drawable and only tints it active; any other mode resets the
	 * drawable and tints it inactive.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon (Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// setColorFilter replaces the filter, so the call after this one decides the
					// final tint, activeColor.
					view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reshuffles the local playlist. The service's copy is reshuffled only when its sequence
	 * differs from the local one, so both keep one order. The mode is stored under PLAYLIST_MODE,
	 * the key loadShuffleMode reads.
	 */
	private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// Set the mode
			playlist.shuffleMode = mode;
			// Force resequencing if shuffled
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			// Set the mode
			servicePlaylist.shuffleMode = mode;
			// Force re-sequencing if shuffled, unless it already shares the local playlist's sequence
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder (playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					// No playlist to inherit re-sequence from
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle icon
		updateShuffleIcon(mode);

		// Save the state
		String shuffleKey = "PLAYLIST_MODE";
		SharedPreferences settings = getSharedPreferences ("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor prefsEd = settings.edit();
			if (prefsEd != null) {
				prefsEd.putString (shuffleKey, mode.name());
				prefsEd.commit();
			}
		}

		// Show the message
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * The repeat mode goes to the service, the local playlist, the icon, and preferences under
	 * REPEAT_MODE, the key loadRepeatMode reads.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode (mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// Save the state
		String repeatKey = "REPEAT_MODE";
		SharedPreferences settings = getSharedPreferences ("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor prefsEd = settings.edit();
			if (prefsEd != null) {
				prefsEd.putString (repeatKey, mode.name());
				prefsEd.commit();
			}
		}

		// Show the message
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * statusText is stored even when the title view is missing, so it can be saved and shown
	 * later.
	 */
	private void setTrackTitle (String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The manager first gets a playlist built from the path and stored modes. The intent then
	 * carries the resource array ids and asks the manager to save after expanding, and the spinner
	 * starts at once. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		// Have the playlist manager expand the list and show the refresh spinner
		final Intent playlistIntent = new Intent ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279818.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279818_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
		builder.path = "Audio279818/" + "playlist_765243_417767_279818";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio279818_PlaylistManager.setCurrentPlaylist (newPlaylist);
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279818_track_files);
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279818_track_titles);
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279818_track_descriptions);
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279818_track_types);
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279818_playlist.json");
		playlistIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist after that, then scrolls to
	 * the saved listIndex. On a fresh start it plays track 0 when the service is idle, or paused
	 * on another playlist.
	 */
	private void refreshList() {
		if (recycler != null) {
			RecyclerView.Adapter existing = recycler.getAdapter();
			if (existing == null) {
				recycler.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio279818));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) existing;
				if (adapter != null) {
					adapter.setPlaylist (playlist);
				}
			}

			// Scroll to the last used position
			SharedPreferences settings = getPreferences (MODE_PRIVATE);
			if (settings != null) {
				int startItem = settings.getInt ("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition (startItem);
				}
			}

			if (initialLoad && playlist != null && audioService != null) {
				boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceMatchesPlaylist)) {
					playTrack(0);
				}
				initialLoad = false;
			}
			syncCache();
		}
	}

	/**
	 * Preferences default to SEQUENTIAL. A stored name that is not a constant makes valueOf throw.
	 * The fallback to the playlist or service mode runs only when preferences return null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String shuffleKey = "PLAYLIST_MODE";
			mode = Playlist.ShuffleMode.valueOf (settings.getString (shuffleKey, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String repeatKey = "REPEAT_MODE";
			// Preferences default to OFF, and the same valueOf rule applies to the stored name.
			mode = Playlist.RepeatMode.valueOf(settings.getString (repeatKey, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 (none) stored as 0. When a playlist exists, it
	 * also stores the playback state name and the current track index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null) {
					ed.putInt ("listIndex", position);
					if (playlist != null) {
						ed.putString ("playerState", playlist.playerState.name());
						ed.putInt ("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and it holds the same playlist as the local one; most UI
	 * updates depend on this check.
	 */
	private boolean isPlayingPlaylist() {
		boolean is = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					is = true;
				}
			}
		}
		return is;
	}
}
