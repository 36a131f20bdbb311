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
  public final void onLoaded(ListenerStats stats)
  {
    Audio349997.showTrackInfo(this.audio, this.item, stats);
  }

  /**
   * Only ERROR_HTTP_STATUS and ERROR_BAD_PAGE keep the failed URL in lastBadHtml. Every failure
   * closes the wait dialog with a toast; the task then calls onLoaded with empty stats.
   */
  @Override
  public final void onError(String failedUrl, int code)
  {
    this.audio.runOnUiThread(new Audio349997ToastTask(this.audio));
    if (code != RemoteMetadataTask.ERROR_HTTP_STATUS)
    {
      if (code != RemoteMetadataTask.ERROR_BAD_PAGE) return;
    }
    this.audio.lastBadHtml = failedUrl;
  }
}
