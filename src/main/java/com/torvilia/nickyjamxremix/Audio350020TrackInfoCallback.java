/*
 * Fills the activity's track-info fields from a lookup result, then swaps dialog 3 for dialog 2. A
 * null info blanks artist, album and year, while title and description always come from the item.
 */
package com.torvilia.nickyjamxremix;

final class Audio350020TrackInfoCallback implements TrackInfoListener {
    final Audio350020 activity;
    final AudioItem item;

    Audio350020TrackInfoCallback(final Audio350020 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();

        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Unlike the fallback runnable, views are hidden here after the refresh rather than before
        // it.
        activity.hideTrackInfoViews();
        activity.showDialog(2);
    }
}
