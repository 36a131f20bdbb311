/*
 * Acts as the callback for a track-info request, started from Audio350008 for one AudioItem. It
 * closes the progress dialog, clears the pending request and writes the owner's fields before
 * opening the dialog.
 */
package com.torvilia.nickyjamxremix;

/**
 * Fills the owner's track-info fields for one item, then shows the track-info dialog.
 */
final class ItemTrackInfoListener
  implements TrackInfoListener
{
  final Audio350008 owner;
  final AudioItem item;
  
  ItemTrackInfoListener(Audio350008 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the request is cleared and the fields are written.
    this.owner.removeDialog(Audio350008.DIALOG_GET_TRACK_INFO);
    this.owner.clearTrackInfoRequest();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    // Prepared after every field is set, so the dialog shows this item.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(Audio350008.DIALOG_TRACK_INFO);
  }
}
