package com.torvilia.nickyjamxremix;

import android.widget.Toast;

final class Audio349997ToastTask
  implements Runnable
{
  private final Audio349997 audio;

  Audio349997ToastTask(Audio349997 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
