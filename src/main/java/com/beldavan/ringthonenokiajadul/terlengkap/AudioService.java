/*
 * Runs one MediaPlayer at a time for the shared playlist. Every start builds a fresh player, loads
 * the track from the app's assets or its address and prepares it asynchronously, and onPrepared
 * starts it. Each change of state goes out through setState as a STATE_CHANGED broadcast, next to
 * the TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR broadcasts. When a track
 * completes, the playlist's next(END_OF_TRACK) picks what follows, so the playlist applies repeat
 * and shuffle, not this service. Cache broadcasts with the AUTOPLAY flag start a track through the
 * same play path as the PLAY action.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands it, one track after another by the playlist's repeat and
 * shuffle modes, and tells the screens what it does by broadcast. Screens bind it with the START
 * action and send it the play, pause, stop, next and previous actions by intent.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from startCurrentTrack to onPrepared; Playing and Paused both mean a loaded
     * player, which isPrepared relies on.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PACKAGE = "com.beldavan.ringthonenokiajadul.terlengkap";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    /**
     * Index of the track that ACTION_PLAY plays; when the extra is absent, play gets -1, which
     * resumes a paused track or keeps the current one.
     */
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    /**
     * Copied into playerType and sent back in every STATE_CHANGED broadcast.
     */
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";

    /**
     * The track that setAutoPlay(true) starts playing.
     */
    public int startIndex;

    private Playlist playlist;
    /**
     * Null whenever no track is loaded or preparing; releasePlayer clears it and startCurrentTrack
     * replaces it, and the listener callbacks compare against it to ignore an older player.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Last value of the player-type extra from a bind or a start command; kept when a later intent
     * lacks the extra.
     */
    private int playerType;
    /**
     * Reported only while no playlist is set; once one is, getRepeatMode reads the playlist's own
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Plays a tone of its playlist that the cache has downloaded, or found cached, for "Download
     * and play" (AUTOPLAY), as the Play entry does.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the finished address back to a track; -1 when no playlist is set or the address
            // is not in it, and then nothing plays.
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra(PACKAGE + ".extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false) && index != -1) {
                play(index);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        IntentFilter filter = new IntentFilter(PACKAGE + ".AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the current type when the bind intent has no such extra.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The player type is only taken from intents with an action; an intent without one
            // changes nothing and falls through every branch.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS start a new track only when the playlist actually moved; at either
            // end with repeat OFF they return false and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                startCurrentTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startCurrentTrack();
            }
        }
        // Not sticky, so after the process is killed the system does not recreate the service to
        // redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The screen and the service share this instance, and so its current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With autoPlay on, a stopped service starts playing its playlist at startIndex.
     */
    public void setAutoPlay(boolean autoPlay) {
        // Only a stopped service is started, so calling this while a track plays, prepares or is
        // paused leaves it alone.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.isValidIndex(startIndex)) {
            play(startIndex);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Written to both the service and the current playlist; setPlaylist does not copy it onto
        // a playlist set later.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isBuffering() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while a track is loaded: playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the track comes from the network.
     */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The track's length in seconds, or -1 when there is none (nothing loaded, or a live stream).
     */
    public int getDuration() {
        // A live stream has no fixed length, so it reports -1 even while playing.
        if (!isPrepared() || currentItem.streamInfo.isLive()) {
            return -1;
        }
        int millis = player.getDuration();
        // A negative value from the player means the length is unknown; otherwise milliseconds are
        // truncated, so 185900 ms gives 185.
        return millis < 0 ? -1 : millis / 1000;
    }

    /**
     * The position in seconds, or -1 when nothing is loaded.
     */
    public int getCurrentPosition() {
        // Whole seconds, truncated: 59999 ms reads as 59.
        return isPrepared() ? player.getCurrentPosition() / 1000 : -1;
    }

    public void seekTo(int seconds) {
        if (isPrepared()) {
            // The seek finishes asynchronously; onSeekComplete then broadcasts the new position.
            player.seekTo(seconds * 1000);
        }
    }

    /**
     * Plays the track at index; resumes the paused track when index is -1 or that track's.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resumes only when the paused player still holds the playlist's current track. Paused on
        // track 2: play(-1) or play(2) resumes, play(4) loads track 4, and if the playlist's
        // current item changed since the pause, the track is restarted.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))
                && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1 && !playlist.next(Playlist.Trigger.MANUAL)) {
            return;
        }
        startCurrentTrack();
    }

    private void pause() {
        // Ignored while preparing or stopped, since no started player is there to pause.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Receivers get an empty now-playing text once playback stops.
        sendNowPlayingText("");
    }

    private void startCurrentTrack() {
        // The old player is released first, so a late callback from it fails the mp == player
        // checks.
        releasePlayer();
        // Expects a current item; every caller reaches this only after play, next or previous has
        // set one.
        currentItem = playlist.getCurrentItem();
        streaming = currentItem.isDownloadable();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // TRACK_CHANGED goes out before the Preparing state, so receivers see the new item before
        // its state.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendNowPlayingText(currentItem.title);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset tones sit under the playlist's folder: folder "tones" and uri "a.mp3" open
                // "tones/a.mp3"; a null or empty folder uses the uri alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns, as the player holds
                    // its own reference to the file.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation runs in the background; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A setup failure stops playback and broadcasts ERROR instead of throwing to the
            // caller.
            fail(getString(R.string.unable_to_play, currentItem.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // Under ONE_TRACK, next(END_OF_TRACK) returns true without moving, so the same track
            // restarts; after the last track with repeat OFF it returns false and playback stops.
            if (playlist != null && playlist.next(Playlist.Trigger.END_OF_TRACK)) {
                startCurrentTrack();
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.unable_to_play, currentItem.title));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", getCurrentPosition()));
        }
    }

    private void fail(String message) {
        // Same cleanup as stop, but the now-playing text stays as it is and an ERROR broadcast
        // carries the message.
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            // release frees the native player; nulling the field makes every later mp == player
            // check fail for it.
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = broadcast("STATE_CHANGED")
                .putExtra(PACKAGE + ".extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (newState == PlaybackState.Paused) {
            // Only the Paused broadcast carries the item, the track that a resume would continue.
            intent.putExtra(PACKAGE + ".extra.CURRENT_ITEM", currentItem);
        }
        sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", text));
    }

    private static Intent broadcast(String name) {
        // Every broadcast is named under PACKAGE + ".broadcast." with the default category, the
        // same category this service's own cache filter adds.
        return new Intent(PACKAGE + ".broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
