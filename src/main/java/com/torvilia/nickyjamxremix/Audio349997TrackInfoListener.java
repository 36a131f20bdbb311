package com.torvilia.nickyjamxremix;

final class Audio349997TrackInfoListener
  implements TrackInfoListener
{
  private final Audio349997 audio;

  private final AudioItem item;

  Audio349997TrackInfoListener(Audio349997 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Closes the wait dialog and opens the album info dialog with these fields. A null info leaves
   * artist, album and year empty. Here clearTrackInfoFields runs after the fields are set.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(Audio349997.DIALOG_WAIT);
    Audio349997.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;

    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    Audio349997.refreshTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;

    Audio349997.clearTrackInfoFields(this.audio);
    this.audio.showDialog(Audio349997.DIALOG_ALBUM_INFO);
  }
}
