package com.torvilia.nickyjamxremix;

/**
 * Passes track-chooser results for one item to its owner. The owner and item are fixed at
 * construction.
 */
final class ItemTrackChooserListener
  implements RemoteMetadataTask.LoadCallback
{
  final Audio350008 owner;
  final AudioItem item;
  
  ItemTrackChooserListener(Audio350008 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(ListenerStats stats)
  {
    this.owner.showTrackInfo(this.item, stats);

  }
  
  @Override
  public final void onError(String failedUrl, int code)
  {
    // Any failure closes the progress dialog with the unable_to_get_track_info toast; the task
    // then calls onLoaded with empty stats, which shows the title and description.
    this.owner.runOnUiThread(new TrackInfoFailureTask(this.owner));
    switch (code)
    {
    case RemoteMetadataTask.ERROR_HTTP_STATUS: 
    case RemoteMetadataTask.ERROR_BAD_PAGE: 
      // There is no break; this falls through to return. Every other code leaves lastFailedUrl
      // unchanged.
      this.owner.lastFailedUrl = failedUrl;
      
    case RemoteMetadataTask.ERROR_CONNECTION: 
    case 0: 
    default: 
      return;
    }
  }
}
