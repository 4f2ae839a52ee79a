package com.meldetec.musikinstrumenindia;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class Audio163913$19
  implements Runnable
{
  final Audio163913 owner;

  Audio163913$19(Audio163913 audio)
  {
    owner = audio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
