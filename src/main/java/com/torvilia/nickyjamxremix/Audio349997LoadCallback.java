package com.torvilia.nickyjamxremix;

final class Audio349997LoadCallback
  implements RemoteMetadataTask.LoadCallback
{
  private final Audio349997 audio;

  private final AudioItem item;

  Audio349997LoadCallback(Audio349997 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(ListenerStats result)
  {
    Audio349997.showTrackInfo(this.audio, this.item, result);
  }

  /**
   * Only error codes -3 and -1 keep the failed URL in lastBadHtml. Every failure closes dialog 3
   * with a toast; the task then calls onLoaded with empty stats.
   */
  @Override
  public final void onError(String html, int result)
  {
    this.audio.runOnUiThread(new Audio349997ToastTask(this.audio));
    if (result != -3)
    {
       if (result != -1) return;
    } 
    this.audio.lastBadHtml = html;
  }
}
