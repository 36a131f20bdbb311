/*
 * Shows the track-info dialog using only the item's own title and description, blanking artist,
 * album, year and shoutcast. Dialog 3 is removed first, views are hidden before the fields are
 * refreshed, and dialog 2 is then shown.
 */
package com.torvilia.nickyjamxremix;

final class Audio350020FallbackRunnable implements Runnable {
    final Audio350020 activity;
    final AudioItem item;

    Audio350020FallbackRunnable(final Audio350020 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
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
