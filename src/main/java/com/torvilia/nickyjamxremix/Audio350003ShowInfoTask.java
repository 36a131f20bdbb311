/*
 * Runnable that shows the track-info dialog with only the item's title and description: it removes
 * dialog 3, resets the info state and stops its animation, then blanks artist, album, year and
 * shoutcast.
 */
package com.torvilia.nickyjamxremix;

final class Audio350003ShowInfoTask implements Runnable {
    final Audio350003 activity;
    final AudioItem currentItem;

    Audio350003ShowInfoTask(Audio350003 audio350003, AudioItem audioItem) {
        this.activity = audio350003;
        this.currentItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio350003.resetTrackInfoState(this.activity);
        Audio350003.stopTrackInfoAnimation(this.activity);
        this.activity.trackInfoTitle = this.currentItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.currentItem.description;
        // Called after every field is written, so the applied state holds this item's title and
        // description with the four blank fields.
        Audio350003.applyTrackInfoState(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio350003.TRACK_INFO_DIALOG_ID);
    }
}
