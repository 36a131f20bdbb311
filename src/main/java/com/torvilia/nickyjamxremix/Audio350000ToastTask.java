/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.torvilia.nickyjamxremix;

import android.widget.Toast;

final class Audio350000ToastTask implements Runnable {
    final Audio350000 activity;

    Audio350000ToastTask(Audio350000 audio350000) {
        this.activity = audio350000;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
