package com.torvilia.nickyjamxremix;

/**
 * Shows the Track Info dialog using only the item's own title and description.
 */
final class Audio350017FallbackRunnable implements Runnable {

	/** A reference to the controller activity. */
	final Audio350017 activity;

	/** The AudioItem representing the playlist entry that is being look up locally. */
	final AudioItem item;

	/**
	 * A constructor which requires the controller activity's reference and the playlist entry being looked up.
	 */
	Audio350017FallbackRunnable(final Audio350017 activity, final AudioItem item) { this.activity = activity; this.item = item; }

	/** Show the track info dialog with only the item's own data. */
	@Override public final void run() {
		// Same result as a null local query, except the views are hidden before they are
		// refreshed.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.hideTrackInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
