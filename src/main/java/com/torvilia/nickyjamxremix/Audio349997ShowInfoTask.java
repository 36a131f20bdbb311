/*
 * Runnable that swaps the wait dialog for the album info dialog without tag data: title and
 * description come from the item, and the other fields stay empty.
 */
package com.torvilia.nickyjamxremix;

final class Audio349997ShowInfoTask
  implements Runnable
{
  private final Audio349997 audio;

  private final AudioItem item;

  Audio349997ShowInfoTask(Audio349997 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio349997.DIALOG_WAIT);

    Audio349997.resetTrackInfo(this.audio);
    // Runs before the fields are set, whereas Audio349997TrackInfoListener clears them only
    // afterwards.
    Audio349997.clearTrackInfoFields(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio349997.refreshTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio349997.DIALOG_ALBUM_INFO);
  }
}
