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
  public final void onError(String html, int errcode)
  {
    // Any failure closes the progress dialog with the unable_to_get_track_info toast; the task
    // then calls onLoaded with empty stats, which shows the title and description.
    this.owner.runOnUiThread(new TrackInfoFailureTask(this.owner));
    // only error codes -1 and -3 keep the returned page
    switch (errcode)
    {
    case -3: 
    case -1: 
      // There is no break; this falls through to return. Every other code leaves lastErrorHtml
      // unchanged.
      this.owner.lastErrorHtml = html;
      
    case -2: 
    case 0: 
    default: 
      return;
    }
  }
}
