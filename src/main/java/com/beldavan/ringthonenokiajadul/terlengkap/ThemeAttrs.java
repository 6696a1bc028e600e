package com.beldavan.ringthonenokiajadul.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the current theme's attributes.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The resource an attribute points at, or 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour as the theme shows a disabled control.
     */
    static int getDimmedColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
