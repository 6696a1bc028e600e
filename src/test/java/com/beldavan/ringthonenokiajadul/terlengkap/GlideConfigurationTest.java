/*
 * Checks that parsing the app's manifest yields exactly one Glide module, a GlideConfiguration. It
 * then passes that module a GlideBuilder that records its decode format and checks that
 * applyOptions chooses PREFER_ARGB_8888.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void theManifestsModuleAsksForFullColourDecoding() {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // The one-element array lets the anonymous builder record the argument, and the super call
        // keeps the builder's normal behaviour. If applyOptions never calls setDecodeFormat, the
        // slot stays null and the final assert fails.
        final DecodeFormat[] chosen = new DecodeFormat[1];
        modules.get(0).applyOptions(context, new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                chosen[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
    }
}
