package com.torvilia.nickyjamxremix;

/**
 * Shows the info dialog using only the item's title and description, with artist, album, year and
 * shoutcast left blank.
 */
final class ShowItemInfoTask
  implements Runnable
{
  final Audio350008 owner;
  final AudioItem item;
  
  ShowItemInfoTask(Audio350008 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio350008.DIALOG_GET_TRACK_INFO);
    this.owner.clearTrackInfoRequest();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio350008.DIALOG_TRACK_INFO);
  }
}
