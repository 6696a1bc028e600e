package com.beldavan.ringthonenokiajadul.terlengkap;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full 32-bit ARGB decoding, trading memory for quality over the lower-depth
        // default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
