/*
 * Drives the Audio279814 screen end to end through ScreenHost, which opens it from the home
 * screen, exposes the player, the cache and the app, and drains queued work with run and waitFor.
 * Each test starts with the first tone already playing. It then clicks views, long-presses list
 * rows to build their context menus, or picks options menu items, and asserts on player state,
 * toasts, started intents and row labels. Context menu entries are looked up by group number
 * through ScreenHost.entry.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Audio279814 driven as a user drives it, from the home screen: each job of the audio screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio279814Test {
    /**
     * The app's package name, which prefixes the preference file name and the SetRingtoneService
     * extra keys checked below.
     */
    private static final String PACKAGE = "com.beldavan.ringthonenokiajadul.terlengkap";

    private ScreenHost host;
    private ActivityController<Audio279814> controller;
    private Audio279814 screen;

    /**
     * Waiting until playing lets every test read the current item straight away; it is the first
     * row's tone.
     */
    @Before
    public void openFromHome() throws Exception {
        host = new ScreenHost();
        controller = host.openFromHome(Audio279814.class);
        screen = controller.get();
        host.waitUntilPlaying();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        host.waitFor(condition);
    }

    /**
     * host.run lets the work a click queued finish before any assertion looks at the screen.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ContextMenuBuilder longPress(int position) {
        return ScreenHost.longPress(screen, position);
    }

    private static MenuItem entry(ContextMenuBuilder menu, int group) {
        return ScreenHost.entry(menu, group);
    }

    /**
     * Long-presses the row, finds the entry of the given group, fails naming the group when the
     * menu lacks it, then selects it as a user would.
     */
    private void choose(int position, int group) throws Exception {
        MenuItem item = entry(longPress(position), group);
        assertNotNull("group " + group, item);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void opensWithItsSavedListAndPlaysTheFirstTone() throws Exception {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio279814_activity_title), toolbar.getTitle());
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        // Opening the screen saves its list into the app's files under this name.
        assertTrue(host.app.getFileStreamPath("Audio279814_playlist.json").exists());
        assertEquals("Nokia Tune", ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText());
        // Playlist index 4 is a tone served over HTTP from localhost port 8642.
        assertEquals("http://localhost:8642/tones/14_2.wav", host.player.getPlaylist().getUri(4));
        assertEquals("Nokia Tune", host.player.getCurrentItem().title);
        assertEquals("Nokia Tune", text(R.id.track_title));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void rowsAndButtonsDriveThePlayerAndTheTimeBlinksWhilePaused() throws Exception {
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Ring Ring", host.player.getCurrentItem().title);
        assertEquals("Ring Ring", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        // Idling 500 ms twice and comparing the two visibilities shows that the time view toggles
        // while paused; a single reading could catch either state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        assertTrue(host.player.isPlaying());
        assertEquals("Ring Ring", host.player.getCurrentItem().title);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next from Ring Ring (row 1) reaches Nokia Tones Live (row 2); two steps back return to
        // row 0.
        click(R.id.next);
        assertEquals("Nokia Tones Live", host.player.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Nokia Tune", host.player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatToggleFromButtonsAndMenu() throws Exception {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The play button's colour filter serves as the active tint. Shuffle starts off, so its
        // indicator differs from the active tint until it is clicked.
        ColorFilter active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(active, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertEquals(active, shuffle.getColorFilter());

        // The repeat indicator cycles through three states: the first click repeats the current
        // song, the second gives ALL_TRACKS, and the third turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // Menu choices set the modes directly, and the repeat mode is saved as the enum's name
        // under REPEAT_MODE in the AudioActivity preferences.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
        assertEquals("ONE_TRACK", screen.getSharedPreferences(PACKAGE + ".AudioActivity", 0).getString("REPEAT_MODE", null));

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is called by hand so that the check marks are brought in line with
        // the modes just chosen.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3, seekBar.getMax());
        // Progress 2 from the user seeks the player to position 2, which the time label shows as
        // 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        host.run();
        assertEquals(2, host.player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void optionsMenuTellsSharesRefreshesAndStops() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Nokia Tune", share.getStringExtra(Intent.EXTRA_TEXT));

        // While a refresh runs, the refresh item carries an action view. host.run lets the refresh
        // finish, and the view is removed.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.player.isStopped());
        assertFalse(screen.findViewById(R.id.pause).isShown());
    }

    @Test
    public void contextMenuOffersTheTracksActions() throws Exception {
        ContextMenuBuilder asset = longPress(0);
        assertEquals("Nokia Tune", asset.getHeaderTitle());
        // An asset tone offers groups 6, 1, 2, 3 and 4 but not group 12, the download entry that
        // remote tones get.
        for (int group : new int[]{6, 1, 2, 3, 4}) {
            assertNotNull("group " + group, entry(asset, group));
        }
        assertNull(entry(asset, 12));

        ContextMenuBuilder remote = longPress(3);
        assertNotNull(entry(remote, 11));
        assertNotNull(entry(remote, 12));

        // Group 4 shares. For a remote tone the shared text also carries the tone's URI, unlike
        // the asset tone's share above.
        screen.onContextItemSelected(entry(remote, 4));
        assertEquals("Listening to Arabic http://localhost:8642/tones/14_1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private Dialog trackInfo(int position) throws Exception {
        return host.trackInfo(screen, position);
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrAnError() throws Exception {
        // Row 2 is the live stream. Its dialog shows the status from the stream's status page:
        // online, at a bitrate of 64.
        Dialog info = trackInfo(2);
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Nokia Tones Live"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
        info.cancel();

        // A tone that is not in the assets: the progress dialog goes and the screen's error shows.
        host.player.getPlaylist().getItem(1).uri = "missing.wav";
        // Group 6 asks for track info. The tags cannot be read from a missing asset, so the error
        // toast names the tone and the progress dialog, id 3, is gone.
        choose(1, 6);
        assertEquals(screen.getString(R.string.error_getting_metadata, "Ring Ring"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsSoundAsksForLeaveThenHandsTheToneToTheService() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings leave is denied first so that the screen shows its request dialog. It is
        // granted before the positive button is pressed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The settings screen is started for result with request code 50. An OK result then leads
        // to a storage permission request with code 2, and granting it starts SetRingtoneService.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Group 2 hands the tone over as a notification sound, together with the item and the
        // screen's folder name.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PACKAGE + ".SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Nokia Tune", ((AudioItem) set.getParcelableExtra(PACKAGE + ".SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio279814", set.getStringExtra(PACKAGE + ".SetRingtoneService.AUDIO_FOLDER"));

        // Group 3 sets an alarm sound; row 2 is a live stream, so this is refused with a toast.
        choose(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteToneDownloadsAndItsRowFollowsTheCache() throws Exception {
        // Group 12 downloads the remote tone in the background. waitFor polls until the cache
        // holds its URI, and run lets the row refresh. The playing tone stays Nokia Tune.
        choose(3, 12);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.cache.isCached("http://localhost:8642/tones/14_1.wav");
            }
        });
        host.run();
        assertEquals("Nokia Tune", host.player.getCurrentItem().title);
        assertEquals("Downloaded", ((TextView) ScreenHost.row(screen, 3).findViewById(R.id.row_state)).getText());
        // Once the tone is cached, its menu offers group 14.
        assertNotNull(entry(longPress(3), 14));

        // Group 19 removes the tone from the cache. The row state goes blank and the download
        // entry, group 12, returns.
        choose(3, 19);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !host.cache.isCached("http://localhost:8642/tones/14_1.wav");
            }
        });
        host.run();
        assertEquals("", ((TextView) ScreenHost.row(screen, 3).findViewById(R.id.row_state)).getText());
        assertNotNull(entry(longPress(3), 12));
    }

    @Test
    public void downloadAndPlayPlaysTheToneOnceItIsCached() throws Exception {
        // Group 11 downloads the tone and then plays it. The wait ends only when the player is
        // playing that URI, which by then is cached.
        choose(3, 11);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.player.isPlaying() && "http://localhost:8642/tones/14_1.wav".equals(host.player.getCurrentItem().uri);
            }
        });
        assertTrue(host.cache.isCached("http://localhost:8642/tones/14_1.wav"));
    }

    private void waitForRowState(final int position, final String state) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state.equals(((TextView) ScreenHost.row(screen, position).findViewById(R.id.row_state)).getText().toString());
            }
        });
    }

    @Test
    public void aRemoteToneInPlayOffersPauseResumeAndStop() throws Exception {
        // Tapping a remote row streams it. While it streams, the menu drops group 11 and offers
        // group 18.
        ScreenHost.row(screen, 3).performClick();
        waitForRowState(3, "Streaming");
        assertNull(entry(longPress(3), 11));
        assertNotNull(entry(longPress(3), 18));

        // Group 16 pauses the stream and the row shows Paused with group 15 on offer. Group 17
        // then stops the player.
        choose(3, 16);
        assertTrue(host.player.isPaused());
        waitForRowState(3, "Paused");
        assertNotNull(entry(longPress(3), 15));

        choose(3, 17);
        assertTrue(host.player.isStopped());
    }

    @Test
    public void trackInfoOfAToneSurvivesRotationAndUpGoesHome() throws Exception {
        trackInfo(0);
        // recreate builds a new activity, so the screen field is taken again. The track info
        // dialog must be shown again with the same tone's text.
        controller.recreate();
        screen = controller.get();
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Nokia Tune", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("The best known tone of them all.", ((TextView) info.findViewById(R.id.description_text)).getText());
        // The asset tone has no artist tag, so its artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Up starts HomeActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
