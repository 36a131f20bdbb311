// Stand-in for the ad network the screens call: it shows no ad, so the screens' ad area stays empty.
package com.torvilia.nickyjamxremix;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would put an ad into adLayout; the stand-in shows none. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads on show; the stand-in has none. */
    public static void refreshAds() {
    }
}
