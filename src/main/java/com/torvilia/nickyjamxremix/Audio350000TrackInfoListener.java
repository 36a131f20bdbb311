/*
 * Fills the activity's track-info fields when track info arrives, then opens the track-info
 * dialog; title and description always come from the item, while artist, album and year come from
 * the info.
 */
package com.torvilia.nickyjamxremix;

final class Audio350000TrackInfoListener implements TrackInfoListener {
    final Audio350000 activity;
    final AudioItem currentItem;

    Audio350000TrackInfoListener(Audio350000 audio350000, AudioItem audioItem) {
        this.activity = audio350000;
        this.currentItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio350000.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.currentItem.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.currentItem.description;
        Audio350000.applyTrackInfoState(this.activity);
        this.activity.showingTrackInfo = true;
        // Here the animation is stopped after the state is applied, just before the dialog opens.
        Audio350000.stopTrackInfoAnimation(this.activity);
        this.activity.showDialog(Audio350000.TRACK_INFO_DIALOG_ID);
    }
}
