package com.torvilia.nickyjamxremix;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the lookup failed. No track info fields are changed.
 */
final class Audio350017FailureRunnable implements Runnable {

	/** A reference to the controller activity. */
	final Audio350017 activity;

	/**
	 * A constructor which requires the controller activity's reference.
	 */
	Audio350017FailureRunnable(final Audio350017 activity) { this.activity = activity; }

	/** Close the local search dialog and notify the user. */
	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
