/*
 * Measures AspectRatioImageView under Robolectric with a 200x100 bitmap drawable. The side named
 * by aspectMatch fixes the other side through the drawable's 2:1 ratio. Each test builds the view
 * from an attribute set, hands it to measured(view, ...) to set the drawable and run one measure
 * pass, then reads the measured size.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200x100 drawable in a view that matches the given sides, measured with the given specs. */
    private static View measured(String match, int widthSpec, int heightSpec) {
        Application app = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build());
        return measured(view, widthSpec, heightSpec);
    }

    private static View measured(AspectRatioImageView view, int widthSpec, int heightSpec) {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(app.getResources(), bitmap);
        // Targeting the bitmap's own density keeps the drawable's intrinsic size at 200x100, so
        // the expected sizes do not depend on the display density.
        drawable.setTargetDensity(bitmap.getDensity());
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void matchingWidthGivesTheHeightOfTheDrawablesRatio() {
        // The exact width of 300 at a 2:1 ratio gives a height of 300 / 2 = 150, which is under
        // the 1000 limit.
        View view = measured("width", View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void matchingBothFitsTheDrawableInsideBothLimits() {
        // A width of 300 would need a height of 150, which is over the 120 limit. So the height
        // wins: 120 × 2 = 240 wide, 120 high.
        View view = measured("width|height", View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.AT_MOST));
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheLimitsAsGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // The view is itself the activity's content, so no ancestor carries the id named by
        // parentViewId. The expected 300x150 is the same as matching width alone, which shows the
        // widthRatio of 0.5 is not applied.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width").addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Attaching the view to a live activity gives it a real chain of parents to search when it
        // measures.
        activity.setContentView(view);
        measured(view, View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
