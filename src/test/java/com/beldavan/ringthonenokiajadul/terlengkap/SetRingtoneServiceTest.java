/*
 * Runs SetRingtoneService on one tone at a time and reads its outcome from the last broadcast it
 * sent. An asset tone's bytes must end up behind the default ringtone URI. A tone that cannot be
 * read must end in the error broadcast.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.beldavan.ringthonenokiajadul.terlengkap.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Hands the service its tone, folder and sound type in prefixed extras. It then calls the
     * protected onHandleIntent by reflection, so the work finishes on this thread before the
     * method returns. The result is the last broadcast's action with the prefix removed, so PREFIX
     * + "RINGTONE_SET" gives "RINGTONE_SET". If nothing was broadcast, get throws
     * IndexOutOfBoundsException.
     */
    private String setAsSound(AudioItem item, String folder, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        Method onHandleIntent = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction().replace(PREFIX, "");
    }

    /**
     * Builds a one-track playlist only to turn a file name, title and source type into an
     * AudioItem.
     */
    private static AudioItem tone(String file, String title, String type) {
        return new Playlist.PlaylistExpander("Audio279814/test", "test")
                .expand(new String[]{file}, new String[]{title}, new String[]{""}, new String[]{type})
                .build().getItem(0);
    }

    @Test
    public void anAssetToneBecomesTheDefaultRingtone() throws Exception {
        assertEquals("RINGTONE_SET", setAsSound(tone("nokia_tune.wav", "Nokia Tune", "asset"), "Audio279814",
                RingtoneManager.TYPE_RINGTONE));

        // The ringtone setting must now point at content holding exactly the asset's bytes,
        // compared byte for byte below.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertArrayEquals(bytes(app.getAssets().open("Audio279814/nokia_tune.wav")),
                bytes(app.getContentResolver().openInputStream(ringtone)));
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it, even though the caller opened
     * it.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream source = in) {
            byte[] buffer = new byte[4096];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void aToneThatCannotBeReadEndsInError() throws Exception {
        // A missing asset file must give the error broadcast; the alarm type here covers a second
        // sound type.
        assertEquals("ERROR", setAsSound(tone("no_such_tone.wav", "Missing", "asset"), "Audio279814",
                RingtoneManager.TYPE_ALARM));
    }
}
