package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void matchingWidthGivesTheHeightOfTheDrawablesRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void matchingBothFitsTheDrawableInsideBothLimits() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST));

        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }
}
