/*
 * Runnable that closes the wait dialog and shows a long toast saying the track info could not be
 * fetched.
 */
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
    this.audio.removeDialog(Audio349997.DIALOG_WAIT);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
