package com.torvilia.nickyjamxremix;

/**
 * Receives the outcome of a remote metadata load for one playlist entry and passes it to the
 * activity.
 */
final class Audio350017LoadCallback implements RemoteMetadataTask.LoadCallback {

	/** A reference to the controller activity. */
	final Audio350017 activity;

	/** The AudioItem representing the playlist entry that is being loaded remotely. */
	final AudioItem item;

	/**
	 * A constructor which requires the controller activity's reference and the playlist entry being loaded.
	 */
	Audio350017LoadCallback(final Audio350017 activity, final AudioItem item) { this.activity = activity; this.item = item; }

	/** Callback used when the remote load task completes successfully. */
	@Override public final void onLoaded(final ListenerStats loadResult) { activity.showTrackInfo(item, loadResult); }

	/** Callback used when the remote load task fails. */
	@Override public final void onError(final String badHtml, final int kind) {
		// Only these two kinds store the returned data. Every other kind is ignored and leaves
		// lastBadHtml unchanged.
		switch (kind) {
		case RemoteMetadataTask.ERROR_HTTP_STATUS:
		case RemoteMetadataTask.ERROR_BAD_PAGE:
			// Keep the data returned with these kinds of failure.
			activity.lastBadHtml = badHtml;
			break;
		}
		// Any failure closes the spinner with the unable_to_get_track_info toast; the task then
		// calls onLoaded with empty stats, which opens the sheet with title and description.
		activity.runOnUiThread(new Audio350017FailureRunnable(activity));
	}

}
