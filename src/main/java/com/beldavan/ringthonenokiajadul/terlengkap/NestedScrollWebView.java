/*
 * WebView that acts as a nested scrolling child, so a parent can take part of each vertical drag
 * before and after the page scrolls. onTouchEvent turns each move into a delta, offers it to the
 * parent through dispatchNestedPreScroll, then reports what the page used and left through
 * dispatchNestedScroll. It keeps the touch coordinates steady while the view itself moves in the
 * window. The nested scrolling methods delegate to a NestedScrollingChildHelper.
 */
package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;
    /**
     * Reused output arrays for the helper: index 1 holds the vertical amount the parent consumed
     * or the view moved in the window.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int lastMotionY;
    /**
     * Total distance the view has moved in the window during the current gesture, added to every
     * later event of that gesture.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean shouldContinue = false;

        // Copy that gets the nested offsets during MOVE; it is recycled once the event is handled.
        MotionEvent ev = MotionEvent.obtain(event);
        int action = event.getActionMasked();

        // Reset on each new gesture so offsets from an earlier drag are not applied.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int eventY = (int) event.getY();
        // The raw Y is read before this shift, so deltas follow the finger while the WebView sees
        // coordinates as if the view had not moved.
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                shouldContinue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            // Secondary pointers end the nested scroll, so multi-touch gestures are not forwarded
            // to the parent.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                shouldContinue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which scrolls content down.
                int deltaY = lastMotionY - eventY;
                // The parent's share is taken off the delta before the page scrolls.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    ev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Removing the view's own movement keeps the next delta from counting that shift
                // as finger motion.
                lastMotionY = eventY - scrollOffset[1];

                // Example: scrollY 10 and deltaY -30 give newScrollY 0 and dyUnconsumed -20, which
                // is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyUnconsumed = deltaY - (newScrollY - oldY);

                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    ev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // The copy carries this move's offsets; the original event was shifted only by the
                // earlier total.
                shouldContinue = super.onTouchEvent(ev);
                break;
            default:
                break;
        }
        ev.recycle();

        return shouldContinue;
    }

    // Begin Nested Scroll Methods.

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 matches the type passed by startNestedScroll and stopNestedScroll below.
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }

    // End Nested Scroll Methods
}
