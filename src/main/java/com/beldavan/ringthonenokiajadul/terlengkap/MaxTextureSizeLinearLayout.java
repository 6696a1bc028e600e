/*
 * Publishes the hardware canvas's maximum bitmap width and height through the static fields of
 * TextureLimits, so other code can read them once this layout has been drawn.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the maximum bitmap size of a hardware accelerated canvas on its first draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; turning drawing on is what lets the first draw reach the
        // override below.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off after the first pass, so the limits are read at most once; if that
        // first canvas was not hardware accelerated, they are never recorded.
        setWillNotDraw(true);
    }
}
