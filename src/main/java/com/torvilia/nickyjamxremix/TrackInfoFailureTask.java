/*
 * Runs on the UI thread; it closes the get-track-info progress dialog and shows the
 * unable_to_get_track_info toast for a long duration.
 */
package com.torvilia.nickyjamxremix;

import android.widget.Toast;

final class TrackInfoFailureTask
  implements Runnable
{
  final Audio350008 owner;
  
  TrackInfoFailureTask(Audio350008 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio350008.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
