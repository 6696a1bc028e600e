/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of play controls, and drives
 * playback through a bound AudioService, sending it play, pause, stop, next and previous actions
 * as service intents. A second bound AudioCacheService keeps a cache state per track, and
 * CacheSyncTask reconciles those states with the player off the UI thread. A fixed playlist is
 * built straight from resource arrays. An expandable one is loaded, expanded and saved by
 * Audio279814_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new local
 * playlist, a service sync and an adapter refresh. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local and the service playlists. Context-menu entries set a
 * track as ringtone, notification or alarm sound once permissions are granted, share it, show its
 * metadata in a dialog, or drive the cache.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own row-click listener, its own row context-menu listener and the click
 * listener for every control button. onClick tells the buttons apart by view id.
 */
public class Audio279814 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {
	/**
	 * Name of the preference file that holds PLAYLIST_MODE and REPEAT_MODE, written by
	 * setShuffleMode and setRepeatMode and read by getShuffleMode and getRepeatMode.
	 * savePlaybackState writes to getPreferences(0) instead, which is a separate file.
	 */
	private static final String STRING_PREF_STORAGE = "com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity";
	private static boolean firstLaunch = true;
	private static ActivityHelper activityHelper = new ActivityHelper();
	private int toolbarColor;
	/**
	 * -1 means the label has not been resolved yet. onCreate resolves it once, and the share
	 * actions use it as the fallback text.
	 */
	int labelId = -1;
	/**
	 * Request code of a ringtone save that is still waiting on a permission: 1 is ringtone, 2 is
	 * notification and 3 is alarm. -1 means nothing is pending. The value outlives the round trip
	 * through the settings screen or the permission dialog, and those paths reset it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the pending save, carried next to pendingRequestCode. -1 means nothing
	 * is pending.
	 */
	private int pendingSaveType = -1;
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Active and inactive tints start out equal. applyToolbarColor recomputes both, and
	 * inactiveColor becomes a dimmed form of activeColor when a toolbar theme is present.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Set true only in onServiceConnected, and cleared on disconnect or unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is requested until onStop unbinds. It keeps onStart from
	 * binding twice and tells onStop whether an unbind is owed.
	 */
	private boolean serviceStarted = false;

	/**
	 * These flags decide which entries onItemContextMenu adds, and whether the matching cases in
	 * onContextItemSelected act. shareActionEnabled also pins or removes the share item in the
	 * options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Toggled by the blink runnable on each tick, so the time text alternates between visible and
	 * hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so it posts to the main thread. Track-info
	 * callbacks use it to change dialogs from there.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Content view of dialog 2. It is kept so that onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description in the track-info dialog. It is saved across recreation and
	 * reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by showTrackInfo and saved in the bundle, so that onPrepareDialog
	 * can rebuild dialog 2 after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. A non-null value means a fetch is in progress. It is
	 * saved in the bundle, so onCreate treats the dialog as still showing after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running fetch task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * A live stream whose uri equals this value skips the metadata fetch. volatile makes a write
	 * from any thread visible to the UI thread that reads it in hasNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a playlist that has to be expanded through the playlist
	 * manager rather than built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a launch with no saved state. It allows one automatic start of track 0 and is
	 * cleared once that check has run.
	 */
	private boolean firstCreate;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshAction request made before the options menu existed, so that
	 * onCreateOptionsMenu can apply it later.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The local playlist. When the service already holds the same playlist, this field is pointed
	 * at the service's instance instead.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference to its service, which is cast to AudioService here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The seek bar is refreshed now that audioService is non-null, since every earlier
			// attempt found no service.
			updateSeekBar();
			// A service that is already paused makes the current time blink as soon as the screen
			// binds.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// The two playlists are reconciled here. A service with an empty playlist is given
			// ours without auto-play. A service holding the same playlist keeps its instance,
			// which becomes ours and the adapter's, so the current index and state agree. A
			// service playing a different playlist is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Only a fresh launch, with no saved state, starts track 0 automatically, under
				// setupRecyclerAdapter's rule. The flag is cleared so a rebind does not restart it.
				if (firstCreate) {
					// Example: a service paused on another screen's playlist makes track 0 here
					// start, while a service paused on this same playlist is left paused so it
					// keeps its place.
					if ((audioService.isStopped()) || ((audioService.isPaused() && (!playlist.isSamePlaylist(audioService.getPlaylist()))))) {
						playTrackAt(0);
					}
					firstCreate = false;
				}
			}
			// The indicators show the preference values, which may differ from what the service
			// playlist held before it was bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null or a new connection replaces it.
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The cache connection is bound in onCreate and unbound in onDestroy. The player connection,
	 * by contrast, is bound in onStart and unbound in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// This screen's cache file is selected before syncCache reads item states from the
			// service.
			cacheService.switchCache("Audio279814_cache.dat");
			syncCache();
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingCacheLoad = null;
		}
	};
	private CacheStore pendingCacheLoad;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each run flips currentTimeView between visible and invisible. start and stop are called from
	 * the paused, playing, preparing and stopped handlers.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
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
	/**
	 * Copies the player position into the seek bar and the time text, then posts itself again 1000
	 * ms later while the service reports that it is playing. The loop therefore ends on its own
	 * once playback stops, or once onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int seconds = audioService.getCurrentPosition();
					// -1 is the service's value for an unknown position. The time text then falls
					// back to 0:00.
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setCurrentTimeText(TimeFormat.format(seconds));
					} else {
						seekBar.setProgress(seconds);
						setCurrentTimeText("0:00");
					}
					// If we're still playing, repeat after 1 second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheSyncTask;
	private String statusText;

	/**
	 * The pause button is shown only when playing is true and the service holds this screen's
	 * playlist. Otherwise the play button is shown. The button views are looked up lazily, because
	 * they come from the inflated control stub.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean isCurrentMedia = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentMedia) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentMedia) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml
	 * equal to the stream's uri it returns false, and onPrepareDialog shows empty metadata instead
	 * of fetching.
	 */
	private boolean hasNewHtml(final String uri) {
		return ((uri != null) && (!uri.equals(lastBadHtml)));
	}

	/**
	 * Returns false when the cache service is unbound or the filename is null or empty. Otherwise
	 * it checks that a file exists at the path the service maps the name to.
	 */
	private boolean cachedFileExists(final String filename) {
		return ((cacheService != null) && (filename != null) && (filename.length() > 0) && new File(cacheService.getPath(filename)).exists());
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSaveType != -1)) {
                    saveWithPermission(pendingRequestCode, pendingSaveType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSaveType = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist and starts at the local current index, or at
					// 0 when there is no playlist. PLAYER_TYPE 0 is passed with the intent.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, the service steps back. Otherwise only the
				// local cursor moves, and the rows are redrawn so the highlight follows without
				// any playback.
				if (isPlayingCurrentPlaylist()) {
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playIntent);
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
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else {
					// Same rule as for previous: without this playlist playing, next only moves
					// the local cursor, with a MANUAL trigger.
					if (playlist != null) {
						playlist.next(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * SHUFFLE only re-tints the button with the active color and keeps its drawable. The other
	 * cases reset the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton ind = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ind != null) {
			switch (mode) {
				case SEQUENTIAL:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// default to sequential
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it each time SHUFFLE is chosen, then to
	 * the service playlist. The service playlist is reshuffled only when there is no local
	 * playlist or hasSameOrder reports a different order. Finally the indicator is updated, the
	 * mode is persisted and any message is toasted.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
		   playlist.shuffleMode = mode;
		   if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Synchronize shuffle order
				boolean shuffleOrderNeedsUpdate = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
				if (shuffleOrderNeedsUpdate) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(STRING_PREF_STORAGE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The constant's name is stored, and getShuffleMode turns it back into a mode with
				// valueOf. commit writes synchronously, so a read made right after sees the new
				// value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu callers pass null, so choosing a mode from the menu shows no toast.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and
	 * differ only in tint, active or inactive.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView ind = (ImageView)findViewById(R.id.indicator_repeat);
		if (ind != null) {
			switch (mode) {
				case OFF:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// default to off
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service, then to the local playlist, then to the indicator and the
	 * preferences, in that order. A null or empty message skips the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
		   audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
		   playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(STRING_PREF_STORAGE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio279814_activity_title);

		// Inflate play controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id its own layout gives it instead of taking
			// a new one.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedControls = controlsStub.inflate();
			if (inflatedControls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Assign controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up RecyclerView
		recycler = (RecyclerView)findViewById(R.id.recycler);
		// The recycler is used without a null check, so the audio_main layout must contain
		// R.id.recycler.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (labelId == -1) {
			labelId = LabelResolver.resolve(this);
		}

		// wasShowingTrackInfo is also set when a fetch was still running. This keeps the playlist
		// reload below from disturbing a dialog that is about to reappear.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			// The key string must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				// Track info was still loading
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status line is put back into the title view before the service rebinds.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a launch without saved state counts as the first create, which allows one automatic
		// start of track 0.
		if (savedInstanceState == null) {
			firstCreate = true;
		} else {
			firstCreate = false;
		}

		// When the manager is idle, an expandable playlist is requested from its saved JSON file
		// with a maximum age. Otherwise the playlist is built locally and the adapter is set at
		// once.
		if (!Audio279814_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio279814_track_types, R.array.Audio279814_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load saved playlist if stale
				long maxAge = (1000 * 60 * 60 * 24); // 1 day
				if (showingTrackInfo || wasShowingTrackInfo) {
					// Don't reload while track info is being shown
					maxAge = 0;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				// Load local playlist
				Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
				localExpander.path = "Audio279814/playlist_765243_417767_279814";
				Playlist.PlaylistExpander resourceExpander = localExpander.addTracks(this, R.array.Audio279814_track_files, R.array.Audio279814_track_titles, R.array.Audio279814_track_descriptions, R.array.Audio279814_track_types);
				resourceExpander.source = Playlist.Source.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
	
				setupRecyclerAdapter();
			}
		} else {
			// While the manager is busy, the flags are computed only on a fresh launch, because a
			// restored bundle already supplied them. A spinner is shown if an expansion is
			// running.
			if (savedInstanceState == null) {
				// Check if playlist is expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio279814_track_types, R.array.Audio279814_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio279814_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The cache service is bound for the whole life of the activity and unbound in onDestroy.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Make sure the volume buttons adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		AdManager.init(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store current device rotation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The view is kept in a field, because onPrepareDialog fills it each time the
				// dialog opens.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag stops a later save and restore from reopening the
							// dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling stops the fetch and drops the dialog, so the next
						// showDialog(3) builds a new one. Nothing happens when no task is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = pdialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with the share icon, or removed when
		// shareActionEnabled is false.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and is stored so
		// showRefreshAction can put a progress view on it. A request made before the menu existed
		// is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Show progress if it was requested before the menu existed
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		unbindService(cacheConnection);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		// Cases that leave handled false fall through to the base class at the end.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is expanded again.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String message = "";
				// A prepared service gives the live now-playing text and a shareable URL.
				// Otherwise the local current item is used. When both give nothing, the label from
				// LabelResolver fills the message.
				if((audioService != null) && (audioService.isPrepared())) {
					String statusText = audioService.getNowPlayingText();
					// The service text is skipped when it is empty or equals the no_track string.
					// A uri the item shows is appended after one space.
					if ((statusText != null) && (statusText.length() > 0) && (!statusText.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, statusText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.showsUri()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += currentItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if(message.length() == 0) { 
					message = getString(R.string.listening_to, LabelResolver.getLabel(this, labelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			// The shuffle entries leave handled false, so after the mode is applied the base class
			// also receives the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists. Without one, they fall
				// through to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The menu stop works like the stop button and counts as handled even without a
			// service.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the description
							// has a height. An immediate scrollTo would be clamped to the empty
							// content.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams go to MetadataTask unless their uri matches lastBadHtml, in which case
			// empty metadata is shown at once. Other tracks use an asset or a local file task,
			// depending on isAsset.
			final AudioItem busyTrack = pendingTrack;
			if (busyTrack != null) {
				if (busyTrack.streamInfo.isLive()) {
					if (!hasNewHtml(busyTrack.uri)) {
						showTrackInfo(busyTrack, StreamMetadata.empty());
					} else {
						pendingTrack = busyTrack;
						MetadataTask.Callback metaDataCallbacks = new Audio279814MetadataCallback(this, busyTrack);
						MetadataTask mdTask = new MetadataTask(metaDataCallbacks);
						trackInfoTask = mdTask;
						mdTask.execute(new String[]{busyTrack.uri});
					}
				} else {
					pendingTrack = busyTrack;
					TrackInfoCallback trackInfoCallbacks = new Audio279814TrackInfoListener(this, busyTrack);
					if (busyTrack.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallbacks);
						trackInfoTask = assetTask;
						try {
							String filename = busyTrack.uri;
							// Asset names are relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
							// folder opens "a.mp3" as is.
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showToast(getString(R.string.error_getting_metadata, busyTrack.title));
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(trackInfoCallbacks);
						trackInfoTask = localTask;
						localTask.execute(new String[]{busyTrack.uri});
					}
				}
			} else {
				// With no pending track, for example after a restore without one, an error task is
				// posted instead.
				if (handler != null) {
					handler.post(new Audio279814TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem checkItem;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					checkItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
				} else {
					checkItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
				}

				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				MenuItem checkItem;
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						checkItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						checkItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						checkItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						// default to off
						checkItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        	case 1:
        	case 2:
        	case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 1) {
                        setAsSound(pendingSaveType, RingtoneManager.TYPE_RINGTONE);
                    } else if (requestCode == 2) {
                        setAsSound(pendingSaveType, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        setAsSound(pendingSaveType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
			default:
				// Let superclass handle this
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingSaveType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio279814_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload saved playlist if stale
				long maxAge = (1000 * 60 * 60 * 24); // 1 day
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog shows. Otherwise onCreate reads the
		// default of 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (infoScrollView != null) {
				trackInfoScrollY = infoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

        // The default play mode is read from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

		if ((!serviceBound) && (!serviceStarted)) {
			serviceStarted = true;
			Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered here and unregistered in onStop. The null checks keep a
		// second onStart from registering twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Shows the current position right away instead of waiting for the next broadcast.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio279814_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// updateSeekBar copies the now-playing text only while trackTitleView is null, so clearing
		// it makes the next start reload the title. With seekBar null, a queued progressUpdater
		// run stops without posting again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColorRgb, int textColorRgb) {
		if (swatchColorRgb != -1) {
			toolbarColor = swatchColorRgb;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColorRgb);
	}
	
	/**
	 * The parameter hides the toolbarColor field and carries a text color. -1 means the toolbar
	 * theme's text color is used.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeContext(this, toolbarTheme));
			}
		} else {
			activeColor = toolbarColor;
		}
		
		// Without a toolbar theme the inactive tint stays equal to the active one. With one, it is
		// the theme's dimmed form of the active color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemeContext(this, toolbarTheme), activeColor);
		}

		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start out inactive. updateShuffleIndicator and updateRepeatIndicator
		// re-tint them when a mode is on.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid position, a
	 * non-live track, and a phone-capable device when the type is ringtone. The first check that
	 * fails toasts a reason. Once all pass, SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setAsSound(final int playlistPosition, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(playlistPosition)) {
					item = playlist.getItem(playlistPosition);
				}
				if (item != null) {
					if (item.streamInfo.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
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
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time views are looked up lazily, because they live in the inflated control bar.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The pending pair is stored first, so that the asynchronous paths through the rationale
	 * dialog and the permission result can finish the save. When permission is already held, the
	 * sound is set at once and the pair is cleared.
	 */
	private void saveWithPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingSaveType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
        	// Check whether a rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	// Show dialog about permission
            	String question = getString(R.string.file_save_permission_request);
            	showConfirmDialog(question, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    	switch (which) {
                    	case DialogInterface.BUTTON_POSITIVE:
                    		// pendingRequestCode is read again here, after the dialog, and becomes
                    		// the code onRequestPermissionsResult receives.
                    		ActivityCompat.requestPermissions(Audio279814.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    		break;
                    	default:
                    		pendingRequestCode = -1;
                    		pendingSaveType = -1;
                    		break;
                    	}
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                		pendingRequestCode = -1;
                		pendingSaveType = -1;
                    }
                });
            } else {
            	// Request permission without showing rationale
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            	case 1:
            		setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            		break;
            	case 2:
            		setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            		break;
            	case 3:
            		setAsSound(position, RingtoneManager.TYPE_ALARM);
            		break;
            	default: break;
            }
			pendingRequestCode = -1;
			pendingSaveType = -1;
        }
	}

	/**
	 * Passes the file name and maxAge to the manager's LOAD action. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.action.LOAD", null, this, Audio279814_PlaylistManager.class);
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279814_playlist.json");
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to handler so it runs on the main
	 * thread. Example: title "Radio" with song "Tune" becomes "Radio", two line separators, then
	 * "Tune".
	 */
	void showTrackInfo(final AudioItem busyTrack, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String newLine = System.getProperty("line.separator");
					// Metadata is compared by identity with the shared empty instance. Any other
					// instance fills the five-line listener and bitrate block, reading online when
					// status is non-zero.
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = busyTrack.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = busyTrack.title;
						}

						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ newLine
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = busyTrack.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied, so onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = busyTrack.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(busyTrack.uri);
				}
			});
		}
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
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Hands newPlaylist to the service. When the service holds a playlist that no longer matches
	 * ours but is the same playlist as newPlaylist, the service's position is carried over. When
	 * the service plays an unrelated playlist, the method returns and leaves it alone.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int current = servicePlaylist.getCurrentIndex();
					// Example: the service index 3 no longer holds the item the service plays,
					// because the order changed. That item is then looked up in newPlaylist, first
					// as an object and then by uri, giving for instance index 5. An index that is
					// not found leaves the current index unchanged.
					if ((current == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
						AudioItem currentAudio = audioService.getCurrentItem();
						if (currentAudio != null) {
							current = newPlaylist.indexOf(currentAudio);
							if (current == -1) {
								current = newPlaylist.indexOfUri(currentAudio.uri);
							}
						} else {
							current = -1;
						}
					}
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The new playlist takes over the service's playback state, so the rows show the
				// right play or pause mark.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The playlist is passed through the manager's static slot before the intent is sent. The
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.action.SAVE", null, this, Audio279814_PlaylistManager.class);
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279814_playlist.json");
		Audio279814_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and tells them apart by which. Back or an outside tap goes
	 * to onCancelListener instead.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(question)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	@SuppressWarnings("deprecation")
	private String getSoundTypeName(final int ringtoneType) {
		String text;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				text = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				text = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return text;
	}

	/**
	 * True only when the service is set and holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * statusText is saved in the bundle and compared with the no_track text by the stopped-state
	 * handlers.
	 */
	private void setTrackTitle(final String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the local cursor, then plays only when the adapter has an item at the position and the
	 * service is set. trackTitleView is cleared so the next seek-bar update reloads the title. An
	 * unbound service is bound with the play intent, and a bound one refreshes the seek bar at
	 * once.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX", position);
				startService(playIntent);
				trackTitleView = null;
				if(!serviceBound) {
					serviceStarted = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * prefs defaults to OFF, and valueOf returns a constant or throws. The playlist and service
	 * fallbacks are therefore reached only when getSharedPreferences returns null. getShuffleMode
	 * follows the same pattern with SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getSharedPreferences(STRING_PREF_STORAGE, MODE_PRIVATE);
		if (prefs != null) {
			String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatString);
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeat = audioService.getRepeatMode();
				} else {
					repeat = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getSharedPreferences(STRING_PREF_STORAGE, MODE_PRIVATE);
		if (prefs != null) {
			String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleString);
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffle = audioService.getShuffleMode();
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffle;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, for
	 * setupRecyclerAdapter to scroll back to. The player state and current index are stored too
	 * when a playlist exists.
	 */
	private void savePlaybackState() {
        if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds a base playlist with path, modes and class name and puts it in the manager's slot.
	 * The intent names the four track arrays, the JSON file and a save-after flag. The spinner
	 * runs until PLAYLIST_EXPANDED, or until an ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio279814_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio279814/playlist_765243_417767_279814";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio279814_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio279814_track_files);
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio279814_track_titles);
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio279814_track_descriptions);
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio279814_track_types);
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME", "Audio279814_playlist.json");
		intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist. It then scrolls back to
	 * the saved row, runs the first-launch autoplay check and resyncs cache states.
	 */
	private void setupRecyclerAdapter() {
        if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio279814));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore saved list position
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start first track if needed
			if (firstCreate && (playlist != null) && (audioService != null)) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused() && (!isCurrentPlaylist)))) {
					playTrackAt(0);
				}
				firstCreate = false;
			}
			syncCache();
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Example: title "T", artist "A", year "Y" give "T (A, Y)", and album "B" with year "Y" gives
	 * "T (B, Y)". Without a title the uri is used. The result is the listening_to text filled with
	 * that message, even when the message is empty.
	 */
	private String buildNowPlayingText(AudioItem playlistItem) {
		String message = "";
		if (playlistItem != null) {
			String trackTitle = playlistItem.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String artist = playlistItem.artist;
				String album = playlistItem.album;
				String year = playlistItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				message = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				}
				if (playlistItem.showsUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += playlistItem.uri;
				}
			} else {
				String trackUri = playlistItem.uri;
				if ((trackUri != null) && (trackUri.length() > 0)) {
					message = playlistItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * From API 23 on, writing system settings needs an explicit grant from the user. Earlier
	 * versions report true.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
	}

	/**
	 * Stores the pending pair, then asks for confirmation before opening the system write-settings
	 * screen for this app. The result returns to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingSaveType = position;
		String question = getString(R.string.write_settings_permission_request);
		showConfirmDialog(question, new DialogInterface.OnClickListener() {
	        @Override
	        public final void onClick(DialogInterface dialog, int which) {
	        	switch (which) {
	        	case DialogInterface.BUTTON_POSITIVE:
	        		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                intent.setData(Uri.parse("package:com.beldavan.ringthonenokiajadul.terlengkap"));
	                startActivityForResult(intent, 50);
	        		break;
	        	default:
	        		pendingRequestCode = -1;
	        		pendingSaveType = -1;
	        		break;
	        	}
	        }
	    }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
        		pendingRequestCode = -1;
        		pendingSaveType = -1;
            }
        });
	}

	/**
	 * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, as on a device without
	 * a phone radio, reports false.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Lowercases the type to give "audio_event".
	 */
	private static String getEventName() {
		return (("Audio").toLowerCase() + "_" + "event");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279814_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * When the refresh item exists, a progress view replaces its icon. Otherwise the request is
	 * remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears both the progress view and a remembered request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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

	/**
	 * Looks up the seek bar again on each call. It is enabled only when the service plays this
	 * playlist. Once prepared, the bar gets the duration as its maximum, the position and total
	 * time are shown, and the once-a-second updater starts if playback is running.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is copied from the service only when the view has not been
					// resolved yet, so an error text set earlier stays.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seconds = audioService.getCurrentPosition();
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setCurrentTimeText(TimeFormat.format(seconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormat.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update progress once a second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act, and they seek the player only while this playlist
						// plays. Programmatic setProgress calls from the updater pass fromUser
						// false and are ignored.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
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

	@Override
	public final void onItemContextMenu(final ContextMenu contextMenu, final int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (isTelephonyAvailable()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		// Get the menu item index from the context menu
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Ringtone
					if (ringtoneMenuEnabled) {
						// The write-settings grant is checked first and the storage permission
						// second. Each asynchronous path ends in setAsSound.
						if (canWriteSettings()) {
							saveWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					// Notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					// Alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					// Share
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(index);
							if (playlistItem != null) {
								String message = buildNowPlayingText(playlistItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, LabelResolver.getLabel(this, labelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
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
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							playlistItem.streamInfo.isLive();
							// Setting pendingTrack before showDialog(3) matters, because
							// onPrepareDialog reads it to start the fetch.
							pendingTrack = playlistItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if ((playlistItem != null) && playlistItem.isDownloadable() && (!playlistItem.streamInfo.isLive())) {
							if (cacheService != null) {
								// With the cache service bound it is called directly. Otherwise an
								// intent starts it, with AUTOPLAY matching the third argument:
								// true here for download and play, false for plain download.
								cacheService.download(playlistItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if ((playlistItem != null) && playlistItem.isDownloadable() && (!playlistItem.streamInfo.isLive())) {
							if (cacheService != null) {
								cacheService.download(playlistItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							cacheService.cancelDownload(playlistItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Play
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					// Stop
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:
					// Resets the stored progress of the row to 0, and seeks the player to 0 when
					// that row is the one playing. The rows are redrawn only when something
					// changed.
					if ((audioService != null) && (playlist != null)) {
						boolean updated;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							updated = true;
						} else {
							updated = false;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(playlistItem.uri);
							} else {
								Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI", playlistItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the base result directly and skip setting handled to
					// true.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the preference modes, sync the
	 * service and rebuild the adapter and indicators. LOADED then saves the playlist and refreshes
	 * the seek bar, while EXPANDED hides the spinner. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when a service exists
				// and either has no playlist or holds the same one as the old local playlist.
				boolean isNewPlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
					isNewPlaylist = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio279814_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// Update local playlist in service
					if (isNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isPlayingCurrentPlaylist())
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist
				expandPlaylist();
			} else if ("com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isNewPlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
					isNewPlaylist = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio279814_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update local playlist in service
					if (isNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if (!"com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.beldavan.ringthonenokiajadul.terlengkap.Audio279814.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING acts, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * doInBackground walks the playlist on a worker thread, reconciles each cache entry with
	 * caching settings and the player, and reports whether rows need redrawing. onPostExecute
	 * redraws them on the UI thread unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio279814 activity;

		@Override protected final Object doInBackground(final Object[] params) {
			boolean updateAdapter;
			// Without a playlist or a bound cache service nothing is checked, and the rows are not
			// redrawn.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// Current track, if this playlist is playing
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared with AudioItem.empty(),
					// so the current-track branch below does not apply.
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int iterations = activity.playlist.size();
					updateAdapter = false;
					// The loop checks isCancelled on each pass, so a cancel from syncCache or
					// onStop ends it early.
					for (int i = 0; (i < iterations) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.cacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								// A cached file only counts while caching is enabled and the file still exists
								if (cacheItem.cached && !(cacheEnabled && activity.cachedFileExists(filename))) {
									activity.cacheService.setCached(filename, false);
									// Adapter needs update
									updateAdapter = true;
								}

								// With auto-download on, queued downloadable non-live items start
								// downloading. A PLAYING or STREAMING mark on a row that is not
								// the current track of this playlist is reset to STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								if ((autoDownload) && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.streamInfo.isLive())) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
										&& ((!isCurrentPlaylist) || (!isCurrentItem))) {
									activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									// Adapter needs update
									updateAdapter = true;
								}
							}
							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							// This sets updateAdapter even when the state was already the same.
							if ((isCurrentPlaylist) && (isCurrentItem)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
									}
									// Adapter needs update
									updateAdapter = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
									// Adapter needs update
									updateAdapter = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only stale cached flags are cleared.
					int iterations = activity.playlist.size();
					updateAdapter = false;
					for (int i = 0; (i < iterations) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (activity.cacheService.hasItem(filename) && activity.cacheService.getItem(filename).cached
									&& !(cacheEnabled && activity.cachedFileExists(filename))) {
								activity.cacheService.setCached(filename, false);
								updateAdapter = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				updateAdapter = false;
			}
			return new Boolean(updateAdapter);
		}

		@Override protected final void onCancelled() {}

		@Override protected final void onPostExecute(final Object result) {
			Boolean updateAdapterResult = (Boolean)result;
			// A task cancelled after it finished its work does not redraw.
			if (!isCancelled() && updateAdapterResult) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {}
	}

	/**
	 * Broadcasts are ignored unless the service plays this screen's playlist. STATE_CHANGED
	 * updates the title, buttons, blink and seek bar, then redraws the rows and resyncs cache
	 * states.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.STATE");
					intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// Preparing shows the pause button, resets progress to 0:00 and stops any
						// blink with the time visible.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Playing refreshes the seek bar, which restarts the once-a-second
						// updater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Paused shows the play button and starts the time blinking.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// Example: a title of "Song A" is cleared on stop, while a title
							// already equal to the no_track text stays.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						default: break;
					}
					// Refresh list to show the active item
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					syncCache();
				} else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position defaults to 0 when the extra is missing.
						int seekPosition = intent.getIntExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				} else if ("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While the player is stopped, new
					// non-empty text is blanked unless the current status already reads no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										nowPlayingText = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED".equals(action)
						&& "com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Update status
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

}
