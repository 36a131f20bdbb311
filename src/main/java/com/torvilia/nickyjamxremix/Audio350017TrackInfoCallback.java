package com.torvilia.nickyjamxremix;

/**
 * Builds the Track Info dialog from the local query result for one playlist entry.
 */
final class Audio350017TrackInfoCallback implements TrackInfoListener {

	/** A reference to the controller activity. */
	final Audio350017 activity;

	/** The AudioItem representing the playlist entry that is being look up locally. */
	final AudioItem item;

	/**
	 * A constructor which requires the controller activity's reference and the playlist entry being looked up.
	 */
	Audio350017TrackInfoCallback(final Audio350017 activity, final AudioItem item) { this.activity = activity; this.item = item; }

	/** Process the result of the local query. */
	@Override public final void onTrackInfo(final TrackInfo localTrackInfo) {
		// Dialog 3 is closed and earlier track info is cleared before any new values are set.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;

		// Populate local-query results.
		if (localTrackInfo != null) {
			activity.trackInfoArtist = localTrackInfo.artist;
			activity.trackInfoAlbum = localTrackInfo.album;
			activity.trackInfoYear = localTrackInfo.year;
		} else {
			// With no local result the fields are set to empty strings, not null, so the views
			// show blanks.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Reset and set the labels of the Track Info dialog.
		activity.refreshTrackInfoViews();
		// The flag is set before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.hideTrackInfoViews();
		activity.showDialog(2);
	}

}
