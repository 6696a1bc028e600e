/*
 * Lists audio tracks defined by resource arrays, plays them through a bound AudioService and
 * offers per-track actions such as setting a ringtone or alarm sound, sharing, downloading and a
 * track-info dialog. The playlist is built in onCreate or requested from
 * Audio279816_PlaylistManager, whose broadcasts later swap in the result and pass it to the
 * service. onStart binds the playback service and registers three receivers that onStop releases,
 * while the cache service stays bound until onDestroy. Playback broadcasts drive the buttons, seek
 * bar and a time label that blinks while paused; CacheUpdateTask reconciles row cache states off
 * the UI thread.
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

import com.beldavan.ringthonenokiajadul.terlengkap.AudioService.PlaybackState;
import com.beldavan.ringthonenokiajadul.terlengkap.Playlist.RepeatMode;
import com.beldavan.ringthonenokiajadul.terlengkap.Playlist.ShuffleMode;
import com.beldavan.ringthonenokiajadul.terlengkap.Playlist.Trigger;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshList passes this instance to PlaylistAdapter in all
 * three roles, so the adapter reports taps and long presses back here by row position.
 */
public class Audio279816
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean sDefaultFlag = true;
    /**
     * One shared helper for all instances; isParentReachable asks it whether the current theme
     * supports the "material" style.
     */
    private static ActivityHelper sThemeChecker = new ActivityHelper();

    /**
     * Builds the analytics event name by lowercasing "Audio" and appending "_event", giving
     * "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * The title reported to analytics is the same string resource that onCreate sets as the
     * toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio279816_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array
                .activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Up navigation to a parent is offered only when the theme supports the "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sThemeChecker.supportsStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The audio_main layout must hold the music_controls stub, the recycler and the
     * contentAdLayout container that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Named preferences file that holds only the shuffle and repeat modes; loadShuffleMode and
     * loadRepeatMode read it and setShuffleMode and setRepeatMode write it. The list position,
     * current track and player state go to getPreferences instead, the activity's own file.
     */
    private static final String PREFS_NAME =
            "com.beldavan.ringthonenokiajadul.terlengkap.AudioActivity";
    /**
     * The stored value is ShuffleMode.name(), so it must stay a valid constant name for
     * ShuffleMode.valueOf when it is read back.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys are written by savePlaylistState; within this class only the first-visible
     * index is read back, by refreshList.
     */
    private static final String PREF_INDEX_OF_FIRST_VISIBLE = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Replaced in every onStart by the default play mode from PodcastPreferences.
     */
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * requestStoragePermission passes the file-save type (1, 2 or 3 below) as the permission
     * request code, so onRequestPermissionsResult switches on these values; code 1 is matched
     * there through this constant and leads to a ringtone.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST = 1;
    /**
     * File-save types: they are kept in pendingRequestCode while permissions are asked for and
     * select the RingtoneManager type that setAsSound is given.
     */
    private static final int FILE_SAVE_AND_THEN_SET_AS_RINGTONE = 1;
    private static final int FILE_SAVE_AND_THEN_SET_AS_NOTIFICATION = 2;
    private static final int FILE_SAVE_AND_THEN_SET_AS_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending sound request once the user returns.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * While a permission flow runs, pendingRequestCode holds the file-save type and
     * pendingRequestType holds the track index; -1 in both means nothing is pending, and every
     * path that ends the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio: the info dialog
     * shows fetched fields, the progress dialog starts and waits for the fetch.
     */
    static final int INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it; the label it names is the fallback share text when no track
     * can be described.
     */
    int labelId = -1;
    /**
     * ARGB with alpha 0xDF: nearly opaque white until applyThemeColors replaces both colors from
     * the toolbar swatch or theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Track-info fields are filled by showTrackInfo, read by onPrepareDialog to fill the info
     * dialog, and saved and restored across recreation so an open dialog can be shown again with
     * the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown and cleared when
     * the fetch ends or is cancelled. A non-null value in saved state makes onCreate treat the
     * fetch as still wanted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri compared by isNewHtml before fetching a live stream's metadata. It is volatile so that a
     * write on another thread is seen by the UI thread.
     */
    volatile String lastErrorHtml;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true in onServiceConnected; serviceStartRequested turns true when
     * bindService is called. onStop unbinds only when the latter is set and then clears both, so a
     * bind and an unbind always pair up.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Obtained from the binder in onServiceConnected; null before that and after onDestroy, so
     * every use checks for null first.
     */
    private AudioService audioService;
    /**
     * True while the info dialog is open; cleared by its OK button or by cancelling it, and saved
     * so the dialog's state survives recreation.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheUpdateTask cacheUpdateTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Decided by Playlist.isExpandable over the track type and file arrays. When true the playlist
     * comes from the manager service by broadcast; otherwise onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state; refreshList or onServiceConnected, whichever
     * first has both a playlist and a service, consumes it to decide whether to start track 0.
     */
    private boolean initialLoad;
    /**
     * Set when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Feature switches for the context-menu actions; the ringtone action also needs telephony
     * (isTelephonyAvailable).
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item stays in the options menu as an action or is removed.
     */
    private boolean shareInMenu = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created or when the refresh item was removed;
     * showRefreshButton falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A progress spinner was requested before the menu existed; onCreateOptionsMenu shows it once
     * refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists, whose content the
     * manager can rebuild.
     */
    private boolean needRefreshAction;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, and the manager broadcasts replace it with the
     * loaded or expanded list.
     */
    private Playlist playlist;
    private CacheStore activeCache;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, saved in onSaveInstanceState and reapplied by
     * a posted scrollTo in onPrepareDialog; reset to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinking time label: each blinker tick shows the label when this is true, hides
     * it when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the UI thread, so posted runnables run there;
     * showTrackInfo uses it to move work from fetch callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Flashes the current-time label while playback is paused. The receiver and onServiceConnected
     * start it on Paused; Preparing, Playing and Stopped stop it and force the label visible.
     * Starting with blinkOn false, the first tick hides the label and the next shows it again.
     */
    private BlinkHelper blinker =
            new BlinkHelper(new Runnable()
            {
                public void run()
                {
                    if(currentTimeView != null)
                    {
                        if(blinkOn)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });
    /**
     * Last text put in the track-title view; saved so it can be restored, and compared with the
     * no_track string when playback stops.
     */
    private String statusText;

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same one by isSamePlaylist. Broadcasts, the seek bar, and the prev and next buttons use this
     * to act only on this activity's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if(this.audioService != null)
        {
            if(this.playlist != null)
            {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if(this.playlist.isSamePlaylist(servicePlaylist))
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Null or empty messages are ignored. The Toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Builds share text from a track. With a title, the present parts among artist, album and year
     * follow it in parentheses separated by commas, e.g. title "Song", artist "A", year "1999", no
     * album gives "Song (A, 1999)". Without a title the uri alone is used. The result is always
     * passed as the argument of the listening_to format string, also when it is empty because the
     * item is null or has neither title nor uri.
     */
    private String describeTrack(AudioItem item)
    {
        String result = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                result = title;
                // The parentheses appear only when at least one part is present, and a comma goes
                // only between parts that exist.
                if(hasArtist || hasAlbum || hasYear)
                {
                    result += " (";
                    if(hasArtist)
                    {
                        result += artist;
                        if(hasAlbum)
                        {
                            result += ", " + album;
                        }
                        if(hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        result += album;
                        if(hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        result += year;
                    }
                    result += ")";
                }
                // result already holds the non-empty title here, so the separating space is always
                // added before the uri.
                if(item.showsUri())
                {
                    if(result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else
            {
                String track = item.uri;
                if(track != null && track.length() > 0)
                {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Starts the playlist manager with a LOAD request for this activity's playlist file; the age
     * limit in milliseconds is passed through unchanged. The answer arrives as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent loadIntent =
                new Intent(
                        "com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.action.LOAD",
                        null, this,
                        Audio279816_PlaylistManager
                                .class);
        loadIntent.putExtra(
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio279816_playlist.json");
        loadIntent.putExtra(
                "com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string
                                     .Audio279816_activity_title);

        // The player controls are inflated from a stub into the layout. A NO_ID inflated id lets
        // the inflated root keep the id from the music_controls layout instead of taking the
        // stub's.
        ViewStub musicControls = (ViewStub) this
                .findViewById(R.id.music_controls);
        if(musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            // If inflation gives no view the stub is hidden so it takes no space.
            if(v == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other controls are only wired to this listener.
        if(this.playButton == null)
        {
            this.playButton = (ImageButton) this
                    .findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this
                    .findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this
                .findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this
                .findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this
                .findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this
                .findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it;
        // setHasFixedSize tells it item changes do not alter its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R
                .id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this
                                                   .layoutManager);


        // Resolved once per instance, for the share fallback text.
        if(this.labelId == -1)
        {
            this.labelId = LabelResolver.resolve(this);
        }

        // Set when a track-info fetch was pending at save time; it forces the playlist load to use
        // a zero age limit.
        boolean needTrackInfo = false;
        // Restores the keys written by onSaveInstanceState; the key names must match there
        // exactly.
        if(savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean
                    ("ShowingTrackInfo");
            this.lastErrorHtml =
                    savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null)
            {
                needTrackInfo = true;
            }
            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString
                    ("StatusText");
            // The title view shows the saved status at once, before the service has connected to
            // supply fresh text.
            if(this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady =
                    savedInstanceState.getBoolean
                            ("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState.getBoolean
                            ("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean
                            ("PlaylistIsExpandable");
        }

        // Only a fresh creation can auto-start playback; a recreation keeps what the service is
        // doing.
        this.initialLoad = (savedInstanceState == null);

        // When the manager is not busy with this playlist, the activity decides how to get one.
        if(!Audio279816_PlaylistManager.isLoading
                (this))
        {
            this.playlistExpandable = Playlist
                    .isExpandable(this,
                                      R.array
                                              .Audio279816_track_types,
                                      R.array
                                              .Audio279816_track_files);
            // Expandable playlists are loaded through the manager, and the refresh action is
            // offered so the user can rebuild them.
            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;
                long maxAge;
                // Normally a stored playlist up to a day old is accepted: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms. While track info is shown or pending the limit is 0 instead.
                if(!this.showingTrackInfo &&
                        !needTrackInfo)
                {
                    maxAge = 1000L * 60L * 60L * 24L;
                }
                else
                {
                    maxAge = 0L;
                }
                this.loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // A fixed playlist is built right here from the four parallel resource arrays,
                // with the saved shuffle and repeat modes, and shown at once by refreshList.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio279816/playlist_765243_417767_279816";
                Playlist.PlaylistExpander resourceExpander =
                        expander.addTracks(this,
                                               R.array
                                                       .Audio279816_track_files,
                                               R.array
                                                       .Audio279816_track_titles,
                                               R.array
                                                       .Audio279816_track_descriptions,
                                               R.array
                                                       .Audio279816_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = this.loadShuffleMode();
                resourceExpander.repeatMode = this.loadRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else
        {
            // The manager is already loading, for example after a rotation, so no second request
            // is made. A fresh creation still computes the expandable flag; a recreation keeps the
            // restored one.
            if(savedInstanceState == null)
            {
                this.playlistExpandable = Playlist
                        .isExpandable(this,
                                          R.array
                                                  .Audio279816_track_types,
                                          R.array
                                                  .Audio279816_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress shows the refresh spinner, which is deferred until
            // the menu exists.
            if(Audio279816_PlaylistManager.isExpanding
                    (this))
            {
                this.showRefreshButton();
            }
        }

        // The cache service is bound for the whole lifetime of the activity; onDestroy unbinds
        // this connection.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout horizontal = (LinearLayout) this
                .findViewById(R.id.contentAdLayout);
        // Ads are set up in the contentAdLayout container.
        AdManager.init(this, horizontal);

        Display display = ((WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if(display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the int -1, so applyThemeColors takes its swatchTextColor == -1 branch and
        // reads the color from the toolbar theme rather than using white.
        this.applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Creates the two dialogs used by this activity. The info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog can fill it each time it is shown. The progress dialog only
     * waits; the fetch itself is started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case INFO_DIALOG_ID:
            {
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState no longer
                // records the dialog as open.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case PROGRESS_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the pending track and
                // removes the dialog so a later request builds and prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then drops or keeps the share and refresh items by the activity
     * flags; the final call passes the inflater and menu to the base class's own overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu
                                 .audio_list_options_menu, menu);

        if(this.shareInMenu)
        {
            // The share item is shown as an action when there is room and given the share icon.
            MenuItem shareItem = menu.findItem(R.id
                                                       .share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem
                                                  .SHOW_AS_ACTION_IF_ROOM);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem
                                                      .SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable
                                              .ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured so showRefreshButton can put a progress view in its place; a
        // spinner requested earlier is applied now.
        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id
                                                         .refresh);
            if(this.progressWhenReady)
            {
                this.showRefreshButton();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,
                                         false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * saved preferences rather than the last selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id
                                                     .shuffle_mode);
        if(shuffleMode != null)
        {
            SubMenu shuffleModes = shuffleMode.getSubMenu();
            if(shuffleModes != null)
            {
                MenuItem modeToCheck;
                ShuffleMode shuffleState =
                        this.loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if(shuffleState == ShuffleMode.SEQUENTIAL)
                {
                    modeToCheck = shuffleModes.findItem(R
                                                                .id
                                                                .shuffle_mode_off);
                }
                else
                {
                    modeToCheck = shuffleModes.findItem(R
                                                                .id
                                                                .shuffle_mode_on);
                }
                if(modeToCheck != null)
                {
                    modeToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null)
        {
            SubMenu repeatModes = repeatMode.getSubMenu();
            if(repeatModes != null)
            {
                MenuItem modeToCheck;
                RepeatMode repeatState = this
                        .loadRepeatMode();
                int modeToCheckId;
                switch(repeatState)
                {
                    // An unknown mode falls through to OFF.
                    default:
                    case OFF:
                    {
                        modeToCheckId = R.id
                                .repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        modeToCheckId = R.id
                                .repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        modeToCheckId = R.id
                                .repeat_mode_all;
                        break;
                    }
                }
                modeToCheck =
                        repeatModes.findItem(modeToCheckId);
                if(modeToCheck != null)
                {
                    modeToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when the key is missing.
     * ShuffleMode.valueOf never returns null, so the fallbacks below run only when no preferences
     * object is returned; then the playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null)
        {
            String playlistMode =
                    settings.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(playlistMode);
        }
        if(shuffleMode == null)
        {
            if(this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null)
            {
                shuffleMode =
                        this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode for the repeat mode, defaulting to OFF; the playlist, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode loadRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences settings =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null)
        {
            String playlistMode =
                    settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(playlistMode);
        }
        if(repeatMode == null)
        {
            if(this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if(this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Handles the options menu; result stays true for items consumed here, and any case that sets
     * it false lets the base class see the item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        String message;
        switch(item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                message = this.getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }

            // The three repeat entries need a playlist; without one the item goes on to the base
            // class.
            case R.id.repeat_mode_all:
            {
                if(this.playlist != null)
                {
                    this.setRepeatMode
                            (RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if(this.playlist != null)
                {
                    this.setRepeatMode
                            (RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(this.playlist != null)
                {
                    this.setRepeatMode
                            (RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            // Share text takes the service's now-playing text when the service is prepared and
            // that text is not the no_track placeholder, plus the item's uri when it should show;
            // otherwise the playlist's current track via describeTrack; otherwise the app label.
            case R.id.share:
            {
                String shareText = "";
                AudioItem currentItem = null;
                if(this.audioService != null && this
                        .audioService.isPrepared())
                {
                    String nowPlaying =
                            this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying
                            .length() > 0 &&
                            !nowPlaying
                                    .equals(this.getString(R
                                                                   .string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to,
                                                   nowPlaying);
                    }
                    currentItem =
                            this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem
                            .showsUri())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if(this.playlist != null && this
                        .playlist.getCurrentIndex() != -1)
                {
                    shareText =
                            this.describeTrack(this.playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                {
                    shareText = this.getString(R.string.listening_to,
                                               LabelResolver.getLabel(this, this.labelId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            }

            // The shuffle entries change the mode and still return false, so
            // super.onOptionsItemSelected runs for them as well.
            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(ShuffleMode
                                            .SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(ShuffleMode.SHUFFLE,
                                    null);
                result = false;
                break;
            }

            // Stopping goes through the service's stop action as a startService intent.
            case R.id.stop:
            {
                if(this.audioService != null)
                {
                    Intent stopIntent =
                            new Intent(this.audioService.getStopAction(),
                                       null, this,
                                       this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // The list position is saved first, so refreshList can restore it when the
            // PLAYLIST_EXPANDED broadcast delivers the rebuilt list.
            case R.id.refresh:
            {
                this.savePlaylistState();
                this.expandPlaylist();
                String eventName = getEventName();
                String activityTitle =
                        this.getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                result = false;
                break;
            }
        }
        // The base class is consulted only for items not consumed here.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, then shows the optional message. When both hold the same instance,
     * shuffling the local one already reorders the service's, and hasSameOrder then prevents a
     * second shuffle.
     */
    private void setShuffleMode
            (ShuffleMode shuffleMode, String message)
    {
        if(this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
            {
                // With no local playlist there is nothing to compare against, so the service's
                // list is always reshuffled.
                boolean reshuffle = true;
                if(this.playlist != null)
                {
                    reshuffle = !servicePlaylist
                            .hasSameOrder(this.playlist);
                }
                if(reshuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences settings =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor =
                    settings.edit();
            if(editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so a later loadShuffleMode on this thread sees the
                // new value.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive tint; SHUFFLE only switches the tint to
     * activeColor and keeps the current drawable.
     */
    private void updateShuffleIndicator
            (ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator =
                (ImageButton) this.findViewById(R.id
                                                        .indicator_shuffle);
        if(shuffleIndicator != null)
        {
            switch(shuffleMode)
            {
                default:
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable
                            (this.getResources()
                                     .getDrawable(R.drawable
                                                          .ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter
                            (this.inactiveColor,
                             PorterDuff
                                     .Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter
                            (this.activeColor,
                             PorterDuff
                                     .Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, then updates the
     * indicator and saves the preference; a message is shown only when non-empty.
     */
    private void setRepeatMode
            (RepeatMode repeatMode, String message)
    {
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences settings =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor =
                    settings.edit();
            if(editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat icon and differ only in tint, inactive for OFF
     * and active for ALL_TRACKS; ONE_TRACK uses the repeat-one icon tinted active.
     */
    private void updateRepeatIndicator
            (RepeatMode repeatMode)
    {
        ImageView repeatIndicator =
                (ImageView) this.findViewById(R.id
                                                      .indicator_repeat);
        if(repeatIndicator != null)
        {
            switch(repeatMode)
            {
                default:
                case OFF:
                {
                    repeatIndicator.setImageDrawable
                            (this.getResources()
                                     .getDrawable(R.drawable
                                                          .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter
                            (this.inactiveColor,
                             PorterDuff
                                     .Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable
                            (this.getResources()
                                     .getDrawable(R.drawable
                                                          .ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter
                            (this.activeColor,
                             PorterDuff
                                     .Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable
                            (this.getResources()
                                     .getDrawable(R.drawable
                                                          .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter
                            (
                                    ThemeAttrs.getColor
                                            (this,
                                             R.attr.colorPrimary));
                    repeatIndicator.setColorFilter
                            (this.activeColor,
                             PorterDuff
                                     .Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playback is on and the service is
     * playing this activity's playlist; playback of another list leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean localPlaying = false;
        if(isPlaying)
        {
            if(isPlayingCurrentPlaylist())
            {
                localPlaying = true;
            }
        }
        if(this.playButton == null)
        {
            this.playButton = (ImageButton) this
                    .findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            if(localPlaying)
            {
                this.playButton.setVisibility(View
                                                      .GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this
                    .findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            if(localPlaying)
            {
                this.pauseButton.setVisibility(View
                                                       .VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View
                                                       .GONE);
            }
        }
    }

    /**
     * The time views are looked up on first use and cached; a layout without them makes the call a
     * no-op.
     */
    private void setCurrentTimeText(String text)
    {
        if(this.currentTimeView == null)
        {
            this.currentTimeView =
                    (TextView) this.findViewById(R.id
                                                         .time_current);
        }
        if(this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if(this.totalTimeView == null)
        {
            this.totalTimeView =
                    (TextView) this.findViewById(R.id
                                                         .time_total);
        }
        if(this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Cancels any track-info fetch and drops the service reference; the cache connection bound in
     * onCreate is released here, while the playback connection is released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.unbindService(this.cacheConnection);
    }

    /**
     * Saves everything onCreate restores under the same keys; the pending track is written only
     * when set, since getParcelable then yields null for its absence.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(this.pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo",
                                             this.pendingTrackInfoItem);
        }
        // The key name stays as it is because onCreate reads the same string.
        savedInstanceState.putString("LastBad7Html", this.lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's live scroll offset is read only while it is open, so a closed dialog keeps
        // the last stored value.
        if(this.showingTrackInfo && this
                .trackInfoView != null)
        {
            View scrollView = this.trackInfoView
                    .findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                this.trackInfoScrollY =
                        scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                                          this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position and current track are saved every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * On return from the stopped state, an expandable playlist follows the manager's status:
     * EXPANDED starts a fresh expansion, SAVED reloads with a one-day limit (86,400,000 ms), and
     * other states change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio279816_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                this.loadPlaylistWithMaxAge(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Records the text in statusText even when no view is found, so it can be saved and reapplied
     * later.
     */
    @SuppressWarnings("deprecation")
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;
        if(this.trackTitleView == null)
        {
            this.trackTitleView =
                    (TextView) this.findViewById(R.id
                                                         .track_title);
        }
        if(this.trackTitleView != null)
        {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
     * fetch. Live streams fetch stream metadata only when the uri differs from lastErrorHtml and
     * otherwise show empty metadata; asset tracks open a file descriptor under the playlist
     * folder; other tracks are read by uri. Results arrive through callbacks that end in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == INFO_DIALOG_ID)
        {
            if(this.showingTrackInfo && this
                    .trackInfoView != null)
            {
                TextView titleText = (TextView) this
                        .trackInfoView.findViewById(R
                                                            .id.title_text);
                if(titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    if(this.trackInfoTitle != null &&
                            this.trackInfoTitle
                                    .length() > 0)
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(this.getString(R.string
                                                                 .track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView
                        .findViewById(R.id
                                              .artist_heading);
                View artistLine = this.trackInfoView
                        .findViewById(R.id
                                              .artist_line);
                TextView artistText = (TextView) this
                        .trackInfoView.findViewById(R
                                                            .id
                                                            .artist_text);
                // Each field's heading, divider line and text are shown or hidden together, so an
                // empty field leaves no heading behind.
                if(this.trackInfoArtist != null &&
                        this.trackInfoArtist
                                .length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View
                                                         .VISIBLE);
                    }
                    if(artistText != null)
                    {
                        artistText
                                .setText(this.trackInfoArtist);
                        artistText
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading
                                .setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine
                                .setVisibility(View.GONE);
                    }
                    if(artistText != null)
                    {
                        artistText
                                .setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView
                        .findViewById(R.id
                                              .album_heading);
                View albumLine = this.trackInfoView
                        .findViewById(R.id
                                              .album_line);
                TextView albumText = (TextView) this
                        .trackInfoView.findViewById(R
                                                            .id
                                                            .album_text);
                if(this.trackInfoAlbum != null &&
                        this.trackInfoAlbum
                                .length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View
                                                        .VISIBLE);
                    }
                    if(albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading
                                .setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine
                                .setVisibility(View.GONE);
                    }
                    if(albumText != null)
                    {
                        albumText
                                .setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView
                        .findViewById(R.id
                                              .year_heading);
                View yearLine = this.trackInfoView
                        .findViewById(R.id
                                              .year_line);
                TextView yearText = (TextView) this
                        .trackInfoView.findViewById(R
                                                            .id
                                                            .year_text);
                if(this.trackInfoYear != null &&
                        this.trackInfoYear
                                .length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View
                                                       .VISIBLE);
                    }
                    if(yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading
                                .setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView
                        .findViewById(R.id
                                              .shoutcast_heading);
                View shoutcastLine = this.trackInfoView
                        .findViewById(R.id
                                              .shoutcast_line);
                TextView shoutcastText = (TextView) this
                        .trackInfoView.findViewById(R
                                                            .id
                                                            .shoutcast_text);
                if(this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast
                                .length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText
                                .setText(this.trackInfoShoutcast);
                        shoutcastText
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading
                                .setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine
                                .setVisibility(View.GONE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText
                                .setVisibility(View
                                                       .GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView
                        .findViewById(R.id
                                              .description_heading);
                View descriptionLine = this.trackInfoView
                        .findViewById(R.id
                                              .description_line);
                TextView descriptionText =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null &&
                        this.trackInfoDescription
                                .length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine
                                .setVisibility(View
                                                       .VISIBLE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText
                                .setText(this.trackInfoDescription);
                        descriptionText
                                .setVisibility(View
                                                       .VISIBLE);
                        // The scroll is posted so it runs after the dialog's content has been laid
                        // out; scrolling earlier would have no height to scroll into.
                        ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo
                                            (0,
                                             trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading
                                .setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine
                                .setVisibility(View.GONE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText
                                .setVisibility(View
                                                       .GONE);
                    }
                }
            }
        }
        else if(id == PROGRESS_DIALOG_ID)
        {
            AudioItem item = this.pendingTrackInfoItem;
            if(item != null)
            {
                // Live streams take the metadata path instead of reading tags from a file.
                if(item.streamInfo.isLive())
                {
                    if(this.isNewHtml(item.uri))
                    {
                        this.pendingTrackInfoItem = item;
                        MetadataTask.Callback callback =
                                new Audio279816MetadataCallback(this, item);
                        MetadataTask fetchTask = new
                                MetadataTask
                                (callback);
                        this.trackInfoTask = fetchTask;
                        fetchTask
                                .execute(item.uri);
                    }
                    else
                    {
                        // The same uri as lastErrorHtml skips the fetch, and the dialog opens with
                        // empty metadata, showing the item's own title and description.
                        this.showTrackInfo(item, StreamMetadata
                                .empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback callback =
                            new Audio279816TrackInfoListener(this, item);
                    if(item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new
                                AssetTrackInfoTask
                                (callback);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            // The playlist folder prefixes asset paths: folder "music" with uri
                            // "a.mp3" opens "music/a.mp3". A null or empty folder leaves the uri
                            // as the path.
                            String albumPath = (this.playlist != null) ?
                                    this.playlist.folder : null;
                            String assetTrackPath = uri;
                            if(albumPath != null && !"".equals
                                    (albumPath))
                            {
                                assetTrackPath = albumPath +
                                        "/" + assetTrackPath;
                            }
                            AssetFileDescriptor afd =
                                    this.getAssets().openFd
                                            (assetTrackPath);
                            assetTask.execute(afd);
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null)
                            {
                                this.handler.post(new Audio279816TrackInfoShowTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        LocalTrackInfoTask localTask = new
                                LocalTrackInfoTask
                                (callback);
                        this.trackInfoTask = localTask;
                        localTask
                                .execute(item.uri);
                    }
                }
            }
            else if(this.handler != null)
            {
                this.handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Compares a stream uri against lastErrorHtml. It is true only for a
     * non-null uri that differs from the stored one, and null always gives false.
     */
    private boolean isNewHtml(String uri)
    {
        boolean isNew = false;
        if(uri != null && !uri.equals(this
                                              .lastErrorHtml))
        {
            isNew = true;
        }
        return isNew;
    }

    /**
     * The fetch has ended: track info is no longer loading.
     */
    void hideLoadingIndicator()
    {
        this.pendingTrackInfoItem = null;
    }

    /**
     * New track info shows from its top.
     */
    void refreshTrackInfo()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * Cancels the running fetch, so that a late result cannot replace the fields shown.
     */
    void cancelTrackInfoRequest()
    {
        if(this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
    }

    /**
     * The rows' cache states are checked again off the UI thread; a check still running is
     * cancelled.
     */
    private void syncCache()
    {
        if(this.cacheUpdateTask != null)
        {
            this.cacheUpdateTask.cancel(true);
        }
        this.cacheUpdateTask = new CacheUpdateTask();
        this.cacheUpdateTask.activity = this;
        this.cacheUpdateTask.execute();
    }

    /**
     * Called when a fetch finishes, possibly off the UI thread, so after clearing the task state
     * all view work is posted to the handler. With real metadata the title gains the current song
     * after two line breaks, e.g. "Radio X" and "Tune" give "Radio X", a blank line, then "Tune",
     * and the stats field lists status, listeners, peaks, maximum and bitrate. Artist, album and
     * year are cleared and the description comes from the item.
     */
    void showTrackInfo
            (final AudioItem item,
             final StreamMetadata metadata)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null)
        {
            this.handler.post(new Runnable()
            {

                public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);
                    String eol =
                            System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as no metadata.
                    if(metadata != null &&
                            metadata != StreamMetadata.empty())
                    {
                        if(metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        String onlineStatus = "";
                        // Any non-zero status reads as online and zero as offline.
                        if(metadata.status != 0)
                        {
                            onlineStatus =
                                    getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            onlineStatus =
                                    getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast =
                                onlineStatus + eol +
                                        getString(R.string.metadata_current_listeners,
                                                  metadata
                                                          .currentListeners,
                                                  metadata
                                                          .uniqueListeners) +
                                        eol +
                                        getString(R.string
                                                          .metadata_peak_listeners, metadata
                                                          .peakListeners) +
                                        eol +
                                        getString(R.string
                                                          .metadata_max_listeners, metadata
                                                          .maxListeners) +
                                        eol +
                                        getString(R.string.metadata_bitrate, metadata
                                                .bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds a track's long-press menu. The track index is each entry's item id and the action is
     * its group id, which onContextItemSelected decodes. An index the playlist rejects produces an
     * empty menu.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onItemContextMenu(ContextMenu menu,
                                    int index)
    {
        if(this.playlist != null && this.playlist
                .isValidIndex(index))
        {
            AudioItem item =
                    this.playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(Audio279816.MENU_GROUP_TRACK_INFO,
                         index, 0, R.string
                                .audio_context_menu_track_info);
            }
            else
            {
                // A missing item still gets a generic header and the sound and share entries, but
                // no track-info entry.
                menu.setHeaderTitle(R.string
                                            .audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if(this.ringtoneEnabled && this
                    .isTelephonyAvailable())
            {
                menu.add(Audio279816
                                 .MENU_GROUP_SET_AS_RINGTONE, index, 0,
                         R.string
                                 .audio_context_menu_ringtone);
            }
            if(this.notificationEnabled)
            {
                menu.add(Audio279816
                                 .MENU_GROUP_SET_AS_NOTIFICATION, index,
                         0,
                         R.string
                                 .audio_context_menu_notification_sound);
            }
            if(this.alarmEnabled)
            {
                menu.add(Audio279816
                                 .MENU_GROUP_SET_AS_ALARM, index, 0,
                         R.string
                                 .audio_context_menu_alarm_sound);
            }
            if(this.shareEnabled)
            {
                menu.add(Audio279816
                                 .MENU_GROUP_SHARE_FILE,
                         index, 0, R.string
                                .audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, with the track index taken from the item id; -1
     * goes straight to the base class. The sound actions first make sure system settings are
     * writable, asking via the settings screen if not, and then request storage permission;
     * onActivityResult and onRequestPermissionsResult continue that chain.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int index = item.getItemId();
        if(index != -1)
        {
            switch(item.getGroupId())
            {

                case Audio279816
                        .MENU_GROUP_SET_AS_RINGTONE:
                {
                    if(this.ringtoneEnabled)
                    {
                        // With settings already writable the flow skips ahead to the storage
                        // permission.
                        if(this.canWriteSettings())
                        {
                            this.requestStoragePermission
                                    (FILE_SAVE_AND_THEN_SET_AS_RINGTONE,
                                     index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission
                                    (FILE_SAVE_AND_THEN_SET_AS_RINGTONE,
                                     index);
                        }
                    }
                    break;
                }

                case Audio279816
                        .MENU_GROUP_SET_AS_NOTIFICATION:
                {
                    if(this.notificationEnabled)
                    {
                        if(this.canWriteSettings())
                        {
                            this.requestStoragePermission
                                    (FILE_SAVE_AND_THEN_SET_AS_NOTIFICATION,
                                     index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission
                                    (FILE_SAVE_AND_THEN_SET_AS_NOTIFICATION,
                                     index);
                        }
                    }
                    break;
                }

                case Audio279816
                        .MENU_GROUP_SET_AS_ALARM:
                {
                    if(this.alarmEnabled)
                    {
                        if(this.canWriteSettings())
                        {
                            this.requestStoragePermission
                                    (FILE_SAVE_AND_THEN_SET_AS_ALARM,
                                     index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission
                                    (FILE_SAVE_AND_THEN_SET_AS_ALARM,
                                     index);
                        }
                    }
                    break;
                }

                case Audio279816
                        .MENU_GROUP_SHARE_FILE:
                {
                    if(this.shareEnabled)
                    {
                        Intent share = null;
                        if(this.playlist != null)
                        {
                            AudioItem shareItem =
                                    this.playlist
                                            .getItem(index);
                            if(shareItem != null)
                            {
                                String description =
                                        this.describeTrack(shareItem);

                                // This check guards the share text; when it is empty the app label
                                // is used in the listening_to text instead.
                                if(description.length() == 0)
                                {
                                    description = this.getString(R.string.listening_to,
                                                                 LabelResolver.getLabel
                                                                         (this, this.labelId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string
                                                       .error_could_not_get_selected_item, Toast
                                                       .LENGTH_LONG)
                                     .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string
                                                   .error_no_playlist, Toast
                                                   .LENGTH_LONG)
                                 .show();
                        }
                        if(share != null)
                        {
                            this.startActivity(share);
                        }
                    }
                    break;
                }

                case Audio279816
                        .MENU_GROUP_TRACK_INFO:
                {
                    if(this.playlist != null)
                    {
                        AudioItem trackInfoItem =
                                this.playlist
                                        .getItem(index);
                        if(trackInfoItem != null)
                        {
                            trackInfoItem.streamInfo.isLive();
                            // Showing the progress dialog makes onPrepareDialog start the fetch
                            // for this item.
                            this.pendingTrackInfoItem =
                                    trackInfoItem;
                            this.showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }

                case Audio279816
                        .MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if(this.playlist != null)
                    {
                        AudioItem playItem =
                                this.playlist
                                        .getItem(index);
                        // Only downloadable tracks that are not live streams are downloaded.
                        if(playItem != null &&
                                playItem.isDownloadable() &&
                                !playItem
                                        .streamInfo.isLive())
                        {
                            // A bound cache service is called directly; otherwise the download is
                            // sent as an intent to AudioCacheService, with AUTOPLAY true so
                            // playback follows the download.
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService
                                        .download(playItem.uri,
                                                  false,
                                                  true);
                            }
                            else
                            {
                                Intent downloadIntent =
                                        new
                                                Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       this
                                                               .getApplicationContext(),
                                                       AudioCacheService
                                                               .class);
                                downloadIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI",
                                                        playItem.uri);
                                downloadIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY",
                                                        true);
                                this.startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String activityTitle =
                                    this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case Audio279816.MENU_GROUP_DOWNLOAD:
                {
                    if(this.playlist != null)
                    {
                        AudioItem downloadItem =
                                this.playlist
                                        .getItem(index);
                        if(downloadItem != null &&
                                downloadItem
                                        .isDownloadable() &&
                                !downloadItem
                                        .streamInfo.isLive())
                        {
                            // Same routing as download-and-play, but with AUTOPLAY false, so the
                            // track is only stored.
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.download(downloadItem.uri,
                                                                false,
                                                                false);
                            }
                            else
                            {
                                Intent downloadIntent =
                                        new
                                                Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       this
                                                               .getApplicationContext(),
                                                       AudioCacheService
                                                               .class);
                                downloadIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI",
                                                        downloadItem.uri);
                                downloadIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.AUTOPLAY",
                                                        false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case Audio279816
                        .MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(this.playlist != null && this.audioCacheService != null)
                    {
                        AudioItem cancelItem =
                                this.playlist
                                        .getItem(index);
                        if(cancelItem != null)
                        {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }

                case Audio279816
                        .MENU_GROUP_DELETE:
                {
                    if(this.playlist != null)
                    {
                        AudioItem deleteItem =
                                this.playlist
                                        .getItem(index);
                        if(deleteItem != null)
                        {
                            // Deleting falls back to a DELETE intent when the cache service is not
                            // bound.
                            if(this.audioCacheService !=
                                    null)
                            {
                                this.audioCacheService.deleteItem(deleteItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent =
                                        new
                                                Intent("com.beldavan.ringthonenokiajadul.terlengkap.AudioCache.action.DELETE",
                                                       null,
                                                       this
                                                               .getApplicationContext(),
                                                       AudioCacheService
                                                               .class);
                                deleteIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.FROM_URI",
                                                      deleteItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                case Audio279816
                        .MENU_GROUP_RESET_POSITION:
                {
                    if(this.audioService != null &&
                            this
                                    .playlist != null)
                    {
                        boolean needToast = false;
                        // When the track is the service's current track in this playlist, playback
                        // seeks to 0 and the cached progress is cleared; otherwise only the cached
                        // progress is reset, which needs a bound cache service.
                        if(this.playlist
                                   .isSamePlaylist(this.audioService
                                                     .getPlaylist()) &&
                                this.playlist
                                        .isCurrentIndex(index))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress
                                        (this.playlist.getUri
                                                 (index), 0);
                            }
                            needToast = true;
                        }
                        else
                        {
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress
                                        (this.playlist.getUri
                                                 (index), 0);
                                needToast = true;
                            }
                        }
                        // The rows are redrawn only when something was actually reset.
                        if(needToast)
                        {
                            RecyclerView.Adapter adapter =
                                    this.recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case Audio279816.MENU_GROUP_STOP:
                {
                    // Stop and pause apply only when the selected row is the service's current
                    // track in this same playlist.
                    if(this.audioService != null &&
                            this
                                    .playlist != null &&
                            this.playlist
                                    .isSamePlaylist(this.audioService
                                                      .getPlaylist()) &&
                            this.playlist
                                    .isCurrentIndex(index))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent playIntent =
                                new
                                        Intent(this.audioService
                                                       .getStopAction(), null,
                                               this,
                                               this.audioService
                                                       .getClass());
                        this.startService(playIntent);
                    }
                    break;
                }

                case Audio279816.MENU_GROUP_PAUSE:
                {
                    if(this.audioService != null &&
                            this
                                    .playlist != null &&
                            this.playlist
                                    .isSamePlaylist(this.audioService
                                                      .getPlaylist()) &&
                            this.playlist
                                    .isCurrentIndex(index))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent playIntent =
                                new
                                        Intent(this.audioService
                                                       .getPauseAction(), null,
                                               this,
                                               this.audioService
                                                       .getClass());
                        this.startService(playIntent);
                    }
                    break;
                }

                // Resume and play share one path: the service is given this playlist and starts at
                // the index.
                case Audio279816.MENU_GROUP_RESUME:
                case Audio279816.MENU_GROUP_PLAY:
                {
                    this.playTrackAt(index);
                    String eventName = getEventName();
                    String activityTitle =
                            this.getActivityTitleForAnalytics();
                    break;
                }

                default:
                {
                    result = super
                            .onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Marks the index as current and plays it through the service. The item is taken from the
     * adapter, so without an adapter or with an index it does not have, nothing is played.
     */
    private void playTrackAt(int trackIndex)
    {
        if(this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
        {
            item = (AudioItem) adapter
                    .getItem(trackIndex);
        }

        if(item != null)
        {
            if(this.audioService != null)
            {
                // The service receives this playlist before the play intent so the TRACK_INDEX
                // extra refers to the same list.
                this.audioService
                        .setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent playIntent =
                        new
                                Intent(this.audioService
                                               .getPlayAction(), null,
                                       this,
                                       this.audioService
                                               .getClass());
                playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX",
                                    trackIndex);
                this.startService(playIntent);
                // Clearing the cached title view makes the next updateSeekBar reload the title
                // from the service's now-playing text.
                this.trackTitleView = null;
                // With no binding yet, the same intent is used to bind and onServiceConnected
                // refreshes the seek bar; when bound, it is refreshed at once.
                if(!this.serviceBound)
                {
                    this.serviceStartRequested = true;
                    this.bindService(playIntent,
                                     this.playbackConnection,
                                     Context.BIND_AUTO_CREATE);
                }
                else
                {
                    this.updateSeekBar();
                }
            }
        }
    }
    /**
     * Connection to the playback service, bound in onStart or playTrackAt and unbound in onStop.
     */
    private ServiceConnection playbackConnection =
            new ServiceConnection()
            {
                // Takes the service from the binder, refreshes the seek bar and starts the blinker
                // when paused. A non-empty service playlist that is the same list replaces the
                // local instance and the adapter's, so both share one current index and order. An
                // empty or missing one is given the local playlist; a non-empty different one is
                // left playing.
                public void onServiceConnected(ComponentName className,
                                               IBinder binder)
                {
                    ServiceBinder serviceBinder =
                            (ServiceBinder) binder;
                    audioService =
                            (AudioService) serviceBinder.serviceRef
                                    .get();
                    serviceBound = true;
                    updateSeekBar();
                    if(audioService
                            .getPlaybackState() ==
                            PlaybackState
                                    .Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    if(playlist != null &&
                            audioService != null)
                    {
                        Playlist servicePlaylist = audioService
                                .getPlaylist();
                        if(servicePlaylist != null &&
                                servicePlaylist
                                        .size() != 0)
                        {
                            if(playlist.isSamePlaylist
                                    (servicePlaylist))
                            {
                                playlist =
                                        servicePlaylist;
                                audioService.startIndex =
                                        0;
                                audioService.setAutoPlay
                                        (false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if(adapter != null)
                                {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else
                        {
                            audioService
                                    .setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService
                                    .setAutoPlay(false);
                        }
                        // Track 0 is started once per fresh start, under the list view's rule. The
                        // flag is cleared so reconnects do not restart playback.
                        if(initialLoad)
                        {
                            // The auto-start rule here is: start track 0 when the service is
                            // buffering, or when it is paused on a different playlist.
                            if(audioService.isBuffering() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                            {
                                playTrackAt(0);
                            }
                            initialLoad = false;
                        }
                    }
                    // Indicators are refreshed from the saved preferences after the service is
                    // known, since their fallbacks can read from it.
                    updateShuffleIndicator
                            (loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                }
                // Only the bound flag is cleared; audioService keeps its last reference.
                public void onServiceDisconnected
                        (ComponentName componentName)
                {
                    serviceBound = false;
                }
            };

    /**
     * Records the pending file-save type and track index, then asks in a dialog whether to open
     * the system screen that grants writing system settings. OK opens that screen for this package
     * with request code 50; any other button or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int
                                                        fileSaveType,
                                                final int trackIndex)
    {
        this.pendingRequestCode = fileSaveType;
        this.pendingRequestType = trackIndex;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener()
                {
                    public void onClick
                            (DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface
                                    .BUTTON_POSITIVE:
                            {
                                Intent permissionIntent =
                                        new
                                                Intent(Settings
                                                               .ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData
                                        (Uri.parse("package:com.beldavan.ringthonenokiajadul.terlengkap"));
                                startActivityForResult
                                        (permissionIntent,
                                         WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }

                            default:
                            case DialogInterface
                                    .BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel
                            (DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

        String message =
                this.getString(R.string
                                       .write_settings_permission_request);
        this.showConfirmDialog(message, clickListener,
                               cancelListener);
    }

    /**
     * Before Android M writing settings needs no runtime grant, so the result is true; from M on
     * it is false exactly when Settings.System.canWrite returns false.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean canWrite =
                    (!Settings.System.canWrite(this));
            if(canWrite)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed, the pending sound request
     * continues with the storage permission using the saved type and index; otherwise it is
     * dropped. The base class always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if(requestCode ==
                WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if(this.canWriteSettings())
            {
                if(this.pendingRequestCode != -1 && this
                        .pendingRequestType != -1)
                {
                    this.requestStoragePermission(this
                                                          .pendingRequestCode, this
                                                          .pendingRequestType);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode,
                               data);
    }

    /**
     * The request code is the file-save type given to requestPermissions. A grant in the first
     * result sets the pending track as the matching sound; a denial does nothing. The pending
     * request is cleared in every case after the switch.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch(requestCode)
        {
            case FILE_SAVE_PERMISSION_REQUEST:
            {
                if(grantResults.length > 0 &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED))
                {
                    this.setAsSound(this
                                            .pendingRequestType, RingtoneManager
                                            .TYPE_RINGTONE);
                }
                break;
            }

            case FILE_SAVE_AND_THEN_SET_AS_NOTIFICATION:
            {
                if(grantResults.length > 0 &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED))
                {
                    this.setAsSound(this
                                            .pendingRequestType, RingtoneManager
                                            .TYPE_NOTIFICATION);
                }
                break;
            }

            case FILE_SAVE_AND_THEN_SET_AS_ALARM:
            {
                if(grantResults.length > 0 &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED))
                {
                    this.setAsSound(this
                                            .pendingRequestType, RingtoneManager
                                            .TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode,
                                                 permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. External storage must be
     * mounted, live streams are refused, and a ringtone is refused on a device without a phone
     * radio; every refusal shows a toast.
     */
    private void setAsSound(final int index, final int
            soundType)
    {
        if(Audio279816.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState()))
        {
            if(this.playlist != null)
            {
                AudioItem setItem = null;
                if(this.playlist.isValidIndex(index))
                {
                    setItem = this.playlist.getItem(index);
                }
                if(setItem != null)
                {
                    if(setItem.streamInfo.isLive())
                    {
                        String typeName =
                                this.getSoundTypeName(soundType);
                        String message =
                                this.getString(R.string
                                                       .unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!this.isTelephonyAvailable() &&
                            soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string
                                               .unable_to_set_ringtone_on_wifi, Toast
                                               .LENGTH_LONG)
                             .show();
                    }
                    else
                    {
                        Intent ring =
                                new Intent(this, SetRingtoneService.class);
                        ring.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_ITEM",
                                      setItem);
                        ring.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                                      this.playlist.folder);
                        ring.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_TYPE",
                                      soundType);
                        this.startService(ring);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string
                                           .error_could_not_get_selected_item, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string
                                       .error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        }
        else
        {
            String typeName =
                    this.getSoundTypeName(soundType);
            String message =
                    this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, e.g. 7 gives "Invalid type: 7".
     */
    private String getSoundTypeName(int soundType)
    {
        String result;
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                result = this.getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = this.getString(R.string
                                                .notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                result = this.getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                String message = "Invalid type: " + soundType;
                IllegalArgumentException e =
                        new IllegalArgumentException
                                (message);
                throw e;
            }
        }
        return result;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; when no TelephonyManager is returned,
     * telephony is assumed present.
     */
    private boolean isTelephonyAvailable()
    {
        boolean result = true;
        TelephonyManager telephone =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephone != null)
        {
            int phoneType = telephone.getPhoneType();
            if(phoneType == TelephonyManager
                    .PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object
    onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super
                .onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * player state name and current index when a playlist exists. It uses getPreferences, the
     * activity's own file, not PREFS_NAME.
     */
    private void savePlaylistState()
    {
        if(this.layoutManager != null)
        {
            int indexOfFirstVisible = this.layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if(indexOfFirstVisible == -1)
            {
                indexOfFirstVisible = 0;
            }
            SharedPreferences settings =
                    this.getPreferences(MODE_PRIVATE);
            if(settings != null)
            {
                SharedPreferences.Editor editor =
                        settings.edit();
                if(editor != null)
                {
                    editor.putInt
                            (PREF_INDEX_OF_FIRST_VISIBLE,
                             indexOfFirstVisible);
                    if(this.playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE,
                                         this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK,
                                      this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the pending type and index, then either acts at once when storage access is already
     * granted, or asks for it. With a rationale due, a dialog explains first and its OK button
     * requests with pendingRequestCode as read at click time; otherwise the request is made
     * directly. The file-save type is the request code either way.
     */
    private void requestStoragePermission(int fileSaveType,
                                          final int trackIndex)
    {
        this.pendingRequestCode = fileSaveType;
        this.pendingRequestType = trackIndex;
        if(ContextCompat
                   .checkSelfPermission(this,
                                        Manifest
                                                .permission
                                                .WRITE_EXTERNAL_STORAGE) != PackageManager
                   .PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission
                            .WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick
                                    (DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface
                                            .BUTTON_POSITIVE:
                                    {
                                        ActivityCompat
                                                .requestPermissions
                                                        (Audio279816.this,
                                                         new String[]
                                                                 {
                                                                         Manifest
                                                                                 .permission
                                                                                 .WRITE_EXTERNAL_STORAGE
                                                                 },
                                                         pendingRequestCode);
                                        break;
                                    }

                                    default:
                                    case DialogInterface
                                            .BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface
                                .OnCancelListener()
                        {
                            public void onCancel
                                    (DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        };

                String message = this
                        .getString(R.string
                                           .file_save_permission_request);
                this.showConfirmDialog(message,
                                       clickListener,
                                       cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]
                                                          {
                                                                  Manifest
                                                                          .permission
                                                                          .WRITE_EXTERNAL_STORAGE
                                                          },
                                                  fileSaveType);
            }
        }
        else
        {
            // Already granted: the sound is set right away and the pending request is cleared; a
            // type other than 1 to 3 only clears it.
            switch(fileSaveType)
            {
                case FILE_SAVE_AND_THEN_SET_AS_RINGTONE:
                {
                    this.setAsSound(trackIndex,
                                    RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case FILE_SAVE_AND_THEN_SET_AS_NOTIFICATION:
                {
                    this.setAsSound(trackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case FILE_SAVE_AND_THEN_SET_AS_ALARM:
                {
                    this.setAsSound(trackIndex,
                                    RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the playback service with its START action and player type 0 unless already bound or
     * requested, registers the three receivers, and refreshes the seek bar. Each receiver is
     * registered only when its field is null, and onStop nulls the fields, so none is ever
     * registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode
                (this);
        if(!this.serviceBound && !this
                .serviceStartRequested)
        {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.audio.action.START",
                                       null, this,
                                       AudioService.class);
            intent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this
                    .playbackConnection, Context
                    .BIND_AUTO_CREATE);
        }
        if(this.audioServiceReceiver ==
                null)
        {
            // Playback broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter filter =
                    new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver =
                    new AudioServiceReceiver();
            if(this.audioServiceReceiver != null)
            {
                this.registerReceiver(this
                                              .audioServiceReceiver, filter);
            }
        }
        if(this.setRingtoneReceiver ==
                null)
        {
            // Results from SetRingtoneService.
            IntentFilter filter =
                    new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver =
                    new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null)
            {
                this.registerReceiver(this
                                              .setRingtoneReceiver, filter);
            }
        }
        if(this.playlistManagerReceiver ==
                null)
        {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter filter =
                    new IntentFilter("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new
                    PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null)
            {
                this.registerReceiver(this
                                              .playlistManagerReceiver, filter);
            }
        }

        // Until the service connects this disables the seek bar; onServiceConnected refreshes it
        // again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache check,
     * unbinds the playback service and unregisters the receivers. Dropping the cached views makes
     * the next start look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(this.playlistExpandable && !Audio279816_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }
        if(this.cacheUpdateTask != null)
        {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // The connection is unbound only if a bind was requested. Unbinding an unbound connection
        // throws.
        if(this.serviceStartRequested)
        {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if(this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        // progressUpdater checks seekBar for null, so clearing it here ends the once-a-second
        // update loop on its next run.
        this.seekBar = null;
        // Any refresh spinner is removed; a later expansion broadcast cannot reach this activity
        // after its receiver is unregistered.
        this.hideRefreshButton();
    }

    /**
     * Applies playback broadcasts to the controls, ignoring all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist())
            {
                // The state arrives as a PlaybackState constant name and is parsed with valueOf.
                if("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString =
                            intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.STATE");
                    intent.getIntExtra
                            ("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE", 0);
                    PlaybackState playerState =
                            PlaybackState.valueOf
                                    (stateString);
                    switch(playerState)
                    {

                        // Preparing shows the new title, the pause button and a steady label at
                        // 0:00 with the seek bar at the start.
                        case Preparing:
                        {
                            if(audioService != null)
                            {
                                setTrackTitle(audioService
                                                      .getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinker != null &&
                                    currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView
                                        .setVisibility(View
                                                               .VISIBLE);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinker != null &&
                                    currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView
                                        .setVisibility(View
                                                               .VISIBLE);
                            }
                            break;
                        }

                        // Paused shows the play button and starts the blinking label.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if(blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        }

                        // Stopped resets the seek bar and time to 0:00, shows play, stops
                        // blinking, and clears the title unless it already shows the no_track
                        // text.
                        case Stopped:
                        {
                            if(seekBar == null)
                            {
                                seekBar =
                                        (SeekBar) findViewById(R
                                                                      .id
                                                                      .seekbar);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinker != null &&
                                    currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView
                                        .setVisibility(View
                                                               .VISIBLE);
                            }
                            if(statusText != null &&
                                    !statusText
                                            .equals(getString(R
                                                                      .string
                                                                      .no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    // Any state change redraws the rows and rechecks cache states, since row
                    // status follows playback.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    syncCache();
                }
                else if("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.POSITION_CHANGED"
                        .equals(action))
                {
                    // Position updates arrive as milliseconds-style integers that both set the
                    // seek bar and are formatted by TimeFormat for the label; without a cached
                    // seek bar they are ignored.
                    if(seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra
                                ("com.beldavan.ringthonenokiajadul.terlengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                .equals(action))
                {
                    String nowPlaying = intent.getStringExtra
                            ("com.beldavan.ringthonenokiajadul.terlengkap.extra.NOW_PLAYING_TEXT");
                    // Empty text is shown as no_track. Non-empty text while stopped is blanked,
                    // unless the title already shows no_track, in which case the new text is
                    // shown.
                    if(nowPlaying == null ||
                            nowPlaying
                                    .length() ==
                                    0)
                    {
                        nowPlaying =
                                getString(R.string.no_track);
                    }
                    else if(audioService != null &&
                            audioService
                                    .getPlaybackState() ==
                                    PlaybackState.Stopped)
                    {
                        if(statusText != null &&
                                !statusText
                                        .equals(getString(R
                                                                  .string
                                                                  .no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                else if("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.TRACK_CHANGED"
                        .equals(action))
                {
                }
                else if("com.beldavan.ringthonenokiajadul.terlengkap.broadcast.ERROR".equals
                        (action))
                {
                    // An error message replaces the track title; a broadcast without a message
                    // changes nothing.
                    String message =
                            intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.ERROR_MESSAGE");
                    if(message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.RINGTONE_SET"
                    .equals(action))
            {
            }
            else if("com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.ERROR"
                    .equals(action))
            {
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over without a service or a new playlist.
        if(this.audioService != null &&
                newPlaylist != null)
        {
            Playlist servicePlaylist =
                    this.audioService.getPlaylist();
            // A service without a playlist just receives the new one, with no index or state
            // alignment.
            if(servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service's playlist does not match the current local one, the service's
                // current track is located in the new list. If the service holds a different
                // playlist altogether, the method returns and the service keeps playing its own
                // list.
                if(!servicePlaylist
                        .matches
                                (this.playlist))
                {
                    if(!servicePlaylist
                            .isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index =
                            servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first by
                    // item and then by uri; e.g. a stale index 3 whose track now sits at 5 in the
                    // new list gives 5. No current item gives -1.
                    if(index == -1 ||
                            !AudioItem
                                    .isSameTrack(servicePlaylist
                                                         .getItem(index), this.audioService
                                                         .getCurrentItem()))
                    {
                        AudioItem serviceItem =
                                this.audioService.getCurrentItem();
                        if(serviceItem != null)
                        {
                            index =
                                    newPlaylist.indexOf(serviceItem);
                            if(index == -1)
                            {
                                index =
                                        newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index the new list rejects, such as -1, leaves its current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex
                                (index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState =
                        this.audioService
                                .getPlaybackState();
            }
            this.audioService
                    .setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the local
     * playlist, keeps the saved shuffle and repeat modes over the manager's, is synced to the
     * service and shown. A missing stored list triggers an expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // playerWasStopped can only become true when a service exists, so the audioService
                // calls under it below cannot meet a null.
                boolean playNewService =
                        (audioService == null);
                boolean playerWasStopped = false;
                if(!playNewService)
                {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    // The service gets the new list when it holds none or holds this same
                    // playlist.
                    if(servicePlaylist == null ||
                            servicePlaylist
                                    .isSamePlaylist(playlist))
                    {
                        playerWasStopped = true;
                    }
                }
                // Modes are read before the playlist is replaced, since loadShuffleMode and
                // loadRepeatMode can fall back to the current playlist.
                RepeatMode saveRepeat = loadRepeatMode();
                ShuffleMode saveShuffle = loadShuffleMode();
                Playlist automaticPlaylist =
                        Audio279816_PlaylistManager
                                .getCurrentPlaylist();
                if(automaticPlaylist != null)
                {
                    playlist = automaticPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator
                            (loadShuffleMode());
                    updateRepeatIndicator
                            (loadRepeatMode());
                    // The loaded list, with its modes applied, is saved straight back.
                    savePlaylist();
                    if(playerWasStopped)
                    {
                        audioService
                                .setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After loading, a paused service on this playlist starts the blinking label.
                    if(audioService != null)
                    {
                        if(isPlayingCurrentPlaylist())
                        {
                            if(audioService
                                    .getPlaybackState() ==
                                    PlaybackState
                                            .Paused)
                            {
                                if(blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action))
            {
                // No stored playlist was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action))
            {
                // serviceStopped is only set when audioService is non-null, which the setPlaylist
                // call below relies on.
                boolean serviceStopped = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    if(servicePlaylist == null ||
                            servicePlaylist
                                    .isSamePlaylist(playlist))
                    {
                        serviceStopped = true;
                    }
                }
                RepeatMode saveRepeat = loadRepeatMode();
                ShuffleMode saveShuffle = loadShuffleMode();
                Playlist automaticPlaylist =
                        Audio279816_PlaylistManager
                                .getCurrentPlaylist();
                // Unlike the loaded case this does not save, since expandPlaylist asked the
                // manager to save after expanding.
                if(automaticPlaylist != null)
                {
                    playlist = automaticPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator
                            (loadShuffleMode());
                    updateRepeatIndicator
                            (loadRepeatMode());
                    if(serviceStopped)
                    {
                        audioService
                                .setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshButton();
            }
            else if("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action))
            {
            }
            else if("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.broadcast.ERROR"
                            .equals(action))
            {
                // This local shadows the statusText field, so the track title text is not touched
                // here.
                String statusText =
                        intent.getStringExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.STATUS");
                if(statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusText);
                    // Only ERROR_EXPANDING has an effect: the spinner is hidden. valueOf requires
                    // the extra to be a PlaylistStatus constant name.
                    switch(status)
                    {

                        case ERROR_EXPANDING:
                        {
                            hideRefreshButton();
                            break;
                        }
                        default:
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
        }
    }

    // True when the cache service has a file on disk for the given uri.
    private boolean hasCachedFile(String uri)
    {
        // The file path is the one the cache service reports for the uri; null or empty uris and
        // an unbound service give false.
        return this.audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles each row's cache state with the disk and with playback, off the UI thread, and
     * returns whether any row changed. onPostExecute then redraws the list. A newer syncCache
     * cancels a running instance, and the loops stop early once cancelled.
     */
    final class CacheUpdateTask
            extends AsyncTask
    {
        Audio279816 activity;

        @SuppressWarnings("deprecation")
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean listChanged;
            int n;
            AudioItem item;
            String uri;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if(this.activity.playlist != null &&
                    this.activity.audioCacheService != null)
            {
                boolean deleteCached = CacheSettings
                        .isStorageAvailable();
                boolean downloadQueued = CacheSettings
                        .isAutoDownload();
                // With a playback service, playback state is also folded into the rows; without
                // one, only the cached flags are checked.
                if(this.activity.audioService != null)
                {
                    boolean isSame =
                            this.activity.playlist.isSamePlaylist(this.activity.audioService
                                                                    .getPlaylist());
                    AudioItem currentItem;
                    if(isSame)
                    {
                        currentItem =
                                this.activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another playlist, no row here is its current
                        // track, and the placeholder item gives isSameTrack something to compare
                        // against.
                        currentItem = AudioItem.empty();
                    }
                    n =
                            this.activity.playlist.size();
                    listChanged = false;
                    for(int i = 0;
                        (i < n) && !this.isCancelled();
                        i++)
                    {
                        item =
                                this.activity.playlist.getItem(i);
                        if(item != null)
                        {
                            uri = item.uri;
                            boolean isTrack =
                                    item.isSameTrack(currentItem);
                            boolean hasCache =
                                    this.activity.audioCacheService.hasItem
                                            (uri);
                            if(hasCache)
                            {
                                CacheItem cache =
                                        this.activity.audioCacheService.getItem(uri);
                                // A row marked cached is reset to not cached unless storage is
                                // available and its file exists on disk.
                                if(cache.cached &&
                                        !(deleteCached && this.activity.hasCachedFile(uri)))
                                {
                                    this.activity.audioCacheService.setCached
                                            (uri,
                                             false);
                                    listChanged = true;
                                }
                                CacheItem.CacheState state =
                                        cache.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live are sent to the cache service for download, without
                                // autoplay.
                                if(downloadQueued &&
                                        (state ==
                                                CacheItem
                                                        .CacheState.QUEUED))
                                {
                                    if(item
                                            .isDownloadable() &&
                                            !item.streamInfo
                                                    .isLive())
                                    {
                                        this.activity.audioCacheService
                                                .download(item.uri,
                                                          false,
                                                          false);
                                    }
                                }
                                else if(
                                        (state ==
                                                CacheItem.CacheState
                                                        .PLAYING)
                                                ||
                                                (state == CacheItem
                                                        .CacheState.STREAMING))
                                {
                                    if(!isSame || !isTrack)
                                    {
                                        this.activity.audioCacheService.setStatus
                                                (uri,
                                                 CacheItem.CacheState
                                                         .STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets streaming, playing or paused from
                            // the service's state. For example, items A and B with B streaming and
                            // A still marked playing: A becomes stopped, B streaming, and the task
                            // reports a change.
                            if(isSame && isTrack)
                            {
                                if(this.activity.audioService
                                        .isPlaying())
                                {
                                    if(this.activity.audioService
                                            .isStreaming())
                                    {
                                        this.activity.audioCacheService.setStatus
                                                (uri,
                                                 CacheItem.CacheState
                                                         .STREAMING);
                                        listChanged = true;
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus
                                                (uri,
                                                 CacheItem.CacheState
                                                         .PLAYING);
                                        listChanged = true;
                                    }
                                }
                                else if(this.activity.audioService
                                                .isPaused())
                                {
                                    this.activity.audioCacheService.setStatus
                                            (uri,
                                             CacheItem.CacheState
                                                     .PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the cached flags are reconciled, by the same
                    // disk rule.
                    n = this.activity.playlist.size();
                    listChanged = false;
                    for(int i = 0;
                        (i < n) && !this.isCancelled();
                        i++)
                    {
                        item =
                                this.activity.playlist.getItem(i);
                        if(item != null)
                        {
                            uri = item.uri;
                            if(this.activity.audioCacheService
                                       .hasItem(uri) &&
                                    this.activity.audioCacheService.getItem(uri).cached &&
                                    !(deleteCached && this.activity.hasCachedFile(uri)))
                            {
                                this.activity.audioCacheService.setCached
                                        (uri,
                                         false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if(this.activity.playlist != null)
                {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
                listChanged = false;
            }
            // The flag is boxed because the untyped AsyncTask returns Object; onPostExecute
            // unboxes it.
            return new Boolean(listChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean listChanged = (Boolean) result;
            // Runs on the UI thread; a cancelled task or one without changes leaves the list
            // alone.
            if(!this.isCancelled() && listChanged && this
                    .activity.recyclerView !=
                    null)
            {
                RecyclerView.Adapter adapter =
                        this.activity.recyclerView
                                .getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to the cache service, bound in onCreate and unbound in onDestroy.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                // On connect the service switches to this activity's cache file before syncCache,
                // so the rows are checked against this playlist's cache.
                public void onServiceConnected(ComponentName
                                                       className, IBinder binder)
                {
                    ServiceBinder
                            serviceBinder =
                            (ServiceBinder) binder;
                    audioCacheService =
                            (AudioCacheService) serviceBinder
                                    .serviceRef.get();
                    cacheBound = true;
                    audioCacheService.switchCache
                            ("Audio279816_cache.dat");
                    syncCache();
                }
                // Only the bound flag and activeCache are cleared; audioCacheService keeps its
                // last reference.
                public void onServiceDisconnected
                        (ComponentName componentName)
                {
                    cacheBound = false;
                    activeCache = null;
                }
            };

    /**
     * A swatch color of -1 means none was found; the controls keep their background then, and the
     * text color passes to applyThemeColors where -1 selects the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int swatchTextColor)
    {
        if(swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls =
                    (LinearLayout) this.findViewById(R.id
                                                             .music_controls);
            if(musicControls != null)
            {
                musicControls
                        .setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(swatchTextColor);
    }

    /**
     * Picks the active color from the swatch text color or, for -1, from the toolbar theme's text
     * color; with neither, the previous value is kept, initially 0xDFFFFFFF. The inactive color is
     * the active one dimmed by the toolbar theme, or equal to it without one. Buttons and times
     * take the active tint, and the shuffle and repeat indicators start inactive until their
     * update methods recolor them.
     */
    private void applyThemeColors
            (int swatchTextColor)
    {
        if(swatchTextColor == -1)
        {
            int toolbarThemeResId = ThemeAttrs
                    .getResourceId(this,
                                    R.attr.toolbar_theme);
            if(toolbarThemeResId != 0)
            {
                this.activeColor =
                        ThemeAttrs.getTextColor
                                (ThemeAttrs
                                         .getThemeContext(this,
                                                   toolbarThemeResId));
            }
        }
        else
        {
            this.activeColor = swatchTextColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeAttrs
                .getResourceId(this,
                                R.attr.toolbar_theme);
        if(toolbarThemeResId != 0)
        {
            this.inactiveColor = ThemeAttrs
                    .getDimmedColor(ThemeAttrs
                                   .getThemeContext(this,
                                             toolbarThemeResId),
                           this.activeColor);
        }

        ImageView playButton = (ImageView) this
                .findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter
                    (this.activeColor,
                     PorterDuff
                             .Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this
                .findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter
                    (this.activeColor,
                     PorterDuff
                             .Mode.SRC_IN);
        }
        TextView titleText = (TextView) this
                .findViewById(R.id.track_title);
        if(titleText != null)
        {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentText = (TextView) this
                .findViewById(R.id.time_current);
        if(currentText != null)
        {
            currentText.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView) this
                .findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setColorFilter
                    (this.activeColor,
                     PorterDuff
                             .Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this
                .findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setColorFilter
                    (this.activeColor,
                     PorterDuff
                             .Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) this
                .findViewById(R.id
                                      .indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setColorFilter
                    (this.inactiveColor,
                     PorterDuff
                             .Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) this
                .findViewById(R.id
                                      .indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setColorFilter
                    (this.inactiveColor,
                     PorterDuff
                             .Mode.SRC_IN);
        }
        TextView totalText = (TextView) this
                .findViewById(R.id.time_total);
        if(totalText != null)
        {
            totalText.setTextColor(this.activeColor);
        }
    }

    /**
     * Creates the adapter on first use, giving it this activity as context and both listeners, and
     * later only swaps its playlist. It then scrolls to the saved first-visible row and applies
     * the one-time auto-start rule. syncCache rechecks the cache states for the new rows.
     */
    private void refreshList()
    {
        if(this.recyclerView != null)
        {
            if(this.recyclerView.getAdapter() ==
                    null)
            {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this,
                                            this,
                                            this,
                                            this.playlist,
                                            R.layout
                                                    .audio_list_row_audio279816);
                this.recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) this.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences settings =
                    this.getPreferences(MODE_PRIVATE);
            if(settings != null)
            {
                int index = settings.getInt
                        (PREF_INDEX_OF_FIRST_VISIBLE, 0);
                if(this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // The same auto-start rule as onServiceConnected; whichever of the two first has both
            // a playlist and a service consumes initialLoad.
            if(this.initialLoad && this.playlist != null &&
                    this.audioService != null)
            {
                boolean localePlaying =
                        this.playlist.isSamePlaylist(this.audioService
                                                       .getPlaylist());
                if(this.audioService.isBuffering() ||
                        (this.audioService
                                 .isPaused() && !localePlaying))
                {
                    this.playTrackAt(0);
                }
                this.initialLoad = false;
            }
            this.syncCache();
        }
    }

    /**
     * With the menu item present its action view becomes the progress layout; without it the
     * request is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshButton()
    {
        if(this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else
        {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred spinner request, so a menu created later shows no progress.
     */
    private void hideRefreshButton()
    {
        if(this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist before starting the SAVE request,
     * so it is in place when the manager handles the request; the answer is a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.action.SAVE",
                                       null, this,
                                       Audio279816_PlaylistManager
                                               .class);
        saveIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME",
                            "Audio279816_playlist.json");
        Audio279816_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Publishes an empty playlist shell with this activity's path, saved modes and class name,
     * then asks the manager to fill it from the four resource arrays and save it to the playlist
     * file afterwards. The result arrives as PLAYLIST_EXPANDED or as an ERROR with status
     * ERROR_EXPANDING, and the spinner shows until then.
     */
    private void expandPlaylist()
    {

        Intent expandIntent =
                new
                        Intent("com.beldavan.ringthonenokiajadul.terlengkap.Audio279816.PlaylistManager.action.EXPAND",
                               null,
                               this.getApplicationContext(),
                               Audio279816_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist
                .PlaylistExpander(this);
        expander.path = "Audio279816/playlist_765243_417767_279816";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio279816_PlaylistManager
                .setCurrentPlaylist
                        (expander.build());
        expandIntent
                .putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILES_RES_ID",
                          R.array
                                  .Audio279816_track_files);
        expandIntent
                .putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
                          R.array
                                  .Audio279816_track_titles);
        expandIntent
                .putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          R.array
                                  .Audio279816_track_descriptions);
        expandIntent
                .putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          R.array
                                  .Audio279816_track_types);
        expandIntent
                .putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.FILENAME",
                          "Audio279816_playlist.json");
        expandIntent
                .putExtra("com.beldavan.ringthonenokiajadul.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                          true);
        this.startService(expandIntent);
        this.showRefreshButton();
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * playlist; when prepared, its range becomes the track duration and the time labels are set,
     * with -1 from the service shown as 0:00. While playing, progressUpdater is scheduled one
     * second later, and the play and pause buttons are brought in line.
     */
    private void updateSeekBar()
    {
        this.seekBar =
                (SeekBar) this.findViewById(R.id.seekbar);
        if(this.seekBar != null)
        {
            if(this.audioService != null && this.isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService
                                                .getDuration());
                    // The title is reloaded only when the cached title view was dropped, as
                    // playTrackAt and onStop do.
                    if(this.trackTitleView == null)
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService
                            .getCurrentPosition();
                    if(position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService
                            .getDuration();
                    if(duration != -1)
                    {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        this.setTotalTimeText("0:00");
                    }
                    if(this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater,
                                                 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // Only touches by the user seek, and only when the service plays this playlist;
                // the time label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new
                                                                SeekBar.OnSeekBarChangeListener()
                                                                {
                                                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                                                    {
                                                                        if(fromUser && audioService != null)
                                                                        {
                                                                            if(isPlayingCurrentPlaylist())
                                                                            {
                                                                                audioService.seekTo
                                                                                        (progress);
                                                                            }
                                                                            setCurrentTimeText(TimeFormat.format
                                                                                                       (progress));
                                                                        }
                                                                    }

                                                                    public void onStartTrackingTouch(SeekBar seekBar)
                                                                    {
                                                                    }

                                                                    public void onStopTrackingTouch(SeekBar seekBar)
                                                                    {
                                                                    }
                                                                });
                this.updatePlayPauseButtons(this.audioService
                                                    .isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Once a second copies the service's position to the seek bar and time label, rescheduling
     * itself only while the service is playing, so pausing or stopping ends the loop. A position
     * of -1 shows 0:00 on the label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService
                            .getCurrentPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(
                                progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Context-menu group ids; each entry's item id carries the track index, so these values only
     * select the action in onContextItemSelected.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE_FILE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Compared with Environment.getExternalStorageState() by setAsSound; it is the text of the
     * platform's MEDIA_MOUNTED state.
     */
    private static final String MEDIA_MOUNTED = "mounted";

    /**
     * Negative positions, such as a row no longer bound to an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position >= 0)
        {
            this.playTrackAt(position);
            String eventName = getEventName();
            String activityTitle = this
                    .getActivityTitleForAnalytics();
        }
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index, 0 when there is no playlist; pause and stop send the service's actions. Prev and next
     * go to the service when it plays this playlist, otherwise move the local selection and redraw
     * the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                // Play replaces the service's playlist even when it was playing another one.
                if(this.audioService != null)
                {
                    this.audioService
                            .setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new
                            Intent(this.audioService
                                           .getPlayAction(),
                                   null,
                                   this, this
                            .audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null)
                    {
                        trackIndex =
                                this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.TRACK_INDEX",
                                        trackIndex);
                    playIntent.putExtra("com.beldavan.ringthonenokiajadul.terlengkap.extra.PLAYER_TYPE",
                                        0);
                    this.startService(playIntent);
                    String eventName = getEventName();
                    String activityTitle = this
                            .getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(this.audioService != null)
                {
                    Intent pauseIntent =
                            new
                                    Intent(this.audioService
                                                   .getPauseAction(), null,
                                           this,
                                           this.audioService
                                                   .getClass());
                    this.startService(pauseIntent);
                }
            }
            else if(id == R.id.stop)
            {
                if(this.audioService != null)
                {
                    Intent stopIntent =
                            new
                                    Intent(this.audioService
                                                   .getStopAction(), null,
                                           this,
                                           this.audioService
                                                   .getClass());
                    this.startService(stopIntent);
                }
            }
            else if(id == R.id.prev)
            {
                // Without service playback of this list, prev only moves the highlighted row;
                // nothing starts playing.
                if(this.isPlayingCurrentPlaylist())
                {
                    Intent previousIntent =
                            new
                                    Intent(this.audioService
                                                   .getPreviousAction(), null,
                                           this,
                                           this.audioService
                                                   .getClass());
                    this.startService(previousIntent);
                }
                else if(this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string
                                           .error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if(id == R.id.next)
            {
                if(this.isPlayingCurrentPlaylist())
                {
                    Intent nextIntent =
                            new
                                    Intent(this.audioService
                                                   .getNextAction(), null, this,
                                           this.audioService
                                                   .getClass());
                    this.startService(nextIntent);
                }
                else if(this.playlist != null)
                {
                    this.playlist.next(Trigger.MANUAL);
                    RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string
                                           .error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                ShuffleMode shuffleMode =
                        this.loadShuffleMode();
                // The mode is read from the preferences, so the toggle follows the saved state
                // rather than the indicator's appearance.
                if(shuffleMode ==
                        ShuffleMode.SEQUENTIAL)
                {
                    String msg = this
                            .getString(R.string
                                               .audio_shuffle_is_on);
                    this.setShuffleMode(ShuffleMode.SHUFFLE,
                                        msg);
                }
                else
                {
                    String msg = this
                            .getString(R.string
                                               .audio_shuffle_is_off);
                    this.setShuffleMode
                            (ShuffleMode
                                     .SEQUENTIAL, msg);
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode =
                        this.loadRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                    {
                        String msg = this
                                .getString(R.string
                                                   .repeating_current_song);
                        this.setRepeatMode
                                (RepeatMode.ONE_TRACK,
                                 msg);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        String msg = this
                                .getString(R.string
                                                   .repeat_is_off);
                        this.setRepeatMode
                                (RepeatMode.OFF, msg);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        String msg = this
                                .getString(R.string
                                                   .repeating_all_songs);
                        this.setRepeatMode
                                (RepeatMode.ALL_TRACKS,
                                 msg);
                        break;
                    }
                    default:
                }
            }
        }
    }

}
