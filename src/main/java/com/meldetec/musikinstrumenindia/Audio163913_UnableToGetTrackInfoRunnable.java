/*
 * Runnable that closes the owner's track-info progress dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.meldetec.musikinstrumenindia;

import android.widget.Toast;

final class Audio163913_UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio163913 owner;

  Audio163913_UnableToGetTrackInfoRunnable(Audio163913 audio)
  {
    owner = audio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(Audio163913.TRACK_INFO_PROGRESS_DIALOG_ID);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
