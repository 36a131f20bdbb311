/*
 * Closes dialog 3 on the given activity and shows the unable_to_get_track_info toast; the load
 * callback posts it through runOnUiThread.
 */
package com.torvilia.nickyjamxremix;

import android.widget.Toast;

final class Audio350020FailureRunnable implements Runnable {
    final Audio350020 activity;

    Audio350020FailureRunnable(final Audio350020 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
