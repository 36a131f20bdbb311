/*
 * Fills the activity's track-info fields when track info arrives, then opens the track-info
 * dialog; title and description always come from the item, while artist, album and year come from
 * the info.
 */
package com.torvilia.nickyjamxremix;

final class Audio350003TrackInfoListener implements TrackInfoListener {
    final Audio350003 activity;
    final AudioItem currentItem;

    Audio350003TrackInfoListener(Audio350003 audio350003, AudioItem audioItem) {
        this.activity = audio350003;
        this.currentItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio350003.resetTrackInfoState(this.activity);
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
        Audio350003.applyTrackInfoState(this.activity);
        this.activity.showingTrackInfo = true;
        // Here the animation is stopped after the state is applied, just before the dialog opens.
        Audio350003.stopTrackInfoAnimation(this.activity);
        this.activity.showDialog(Audio350003.TRACK_INFO_DIALOG_ID);
    }
}
