package com.torvilia.nickyjamxremix;

import android.content.Context;

/** The app's title, as the share text names it when no track is playing. */
public final class AppTitles {

    private AppTitles() {
    }

    /** The string resource the title comes from: the app name. */
    public static int getDefaultSourceId(Context context) {
        return R.string.app_name;
    }

    public static String getTitle(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
