/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.torvilia.nickyjamxremix;

import android.widget.Toast;

final class Audio350003ToastTask implements Runnable {
    final Audio350003 activity;

    Audio350003ToastTask(Audio350003 audio350003) {
        this.activity = audio350003;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
