package com.torvilia.nickyjamxremix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads colors and styles from themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The color the context's theme gives attr; 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource (e.g. a style) the context's theme gives attr; 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    /** A theme made of the style themeRes alone. */
    public static Resources.Theme getStyledTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text color; -1 (white) when it has none. */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text color, or fallback when it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
