package com.torvilia.nickyjamxremix;

final class Audio349997$16
  implements RemoteMetadataTask.LoadCallback
{
  private final Audio349997 audio;

  private final AudioItem item;

  Audio349997$16(Audio349997 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audio349997.showTrackInfo(this.audio, this.item, result);
  }

  /**
   * Only error codes -3 and -1 keep the returned HTML in lastBadHtml. All other codes are ignored.
   */
  @Override
  public final void onError(String html, int result)
  {
    if (result != -3)
    {
       if (result != -1) return;
    } 
    this.audio.lastBadHtml = html;
  }
}
