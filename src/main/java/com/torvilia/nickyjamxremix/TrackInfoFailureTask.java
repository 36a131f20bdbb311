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
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
