package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import standin.ContentServer;

/**
 * Android's part for the screen tests: the services that the screens start and bind run for real,
 * one instance each for the player and the cache as on a device, and every source plays three
 * seconds on Robolectric's MediaPlayer.
 */
final class ScreenHost {
    private static final String PACKAGE = "com.beldavan.ringthonenokiajadul.terlengkap";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;

    ScreenHost() throws Exception {
        ContentServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bind = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(player.getPlayAction(), null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(bind));
    }

    /**
     * Taps the home screen's entry for the screen, opens what it starts and waits for its list.
     */
    <T extends Activity> ActivityController<T> openFromHome(Class<T> screen) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.home_list);
        int entry = java.util.Arrays.asList(app.getResources().getStringArray(R.array.home_classes)).indexOf(screen.getName());
        entries.performItemClick(null, entry, entry);
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().visible();
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 5);
            }
        });
        return controller;
    }

    /**
     * Runs what the app started (services, broadcasts, background tasks) until the condition holds.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int wait = 0; wait < 500; wait++) {
            run();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            String action = started.getAction();
            if (type == AudioService.class || type == AudioCacheService.class) {
                // Robolectric lists the intents of bindService among the started ones.
                if ((action == null) || action.endsWith(".action.START")) {
                    continue;
                }
                Service service = type == AudioService.class ? player : cache;
                service.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().get();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Closes the screen and opens it afresh, handing the new one its manager's list before the
     * player service's connection, still queued, reaches it: the order in which a quick load beats
     * the bind.
     */
    <T extends Activity> void reopenWithTheListBeforeThePlayer(ActivityController<T> controller, Class<T> screen) throws Exception {
        controller.pause().stop().destroy();
        T again = Robolectric.buildActivity(screen).create().start().get();
        Intent loaded = new Intent(PACKAGE + "." + screen.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(loaded)) {
            receiver.onReceive(again, loaded);
        }
        run();
    }

    /**
     * The row of a position in the screen's list, laid out.
     */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void waitUntilPlaying() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.isPlaying();
            }
        });
    }

    /**
     * Long-presses a row, as Android builds its context menu.
     */
    static ContextMenuBuilder longPress(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    static MenuItem entry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Chooses Track info for a row and waits for the info dialog. Robolectric prepares a dialog
     * only when it first creates it, so a test shows the info dialog once.
     */
    Dialog trackInfo(Activity screen, int position) throws Exception {
        screen.onContextItemSelected(entry(longPress(screen, position), 6));
        return infoDialog();
    }

    /**
     * Waits for the info dialog that a track-info fetch ends in.
     */
    Dialog infoDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        return ShadowDialog.getLatestDialog();
    }
}
