package com.torvilia.nickyjamxremix;

import android.content.Context;

/** Player settings of the screens. */
public class PodcastPreferences {
    /** STREAM is the only player this app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
