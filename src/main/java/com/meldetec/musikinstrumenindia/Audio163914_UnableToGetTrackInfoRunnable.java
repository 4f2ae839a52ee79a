/*
 * Ends a failed track info lookup by closing the getting-info dialog and showing a long error
 * toast.
 */
package com.meldetec.musikinstrumenindia;

import android.widget.Toast;

final class Audio163914_UnableToGetTrackInfoRunnable implements Runnable {
   
   Audio163914_UnableToGetTrackInfoRunnable(Audio163914 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      // The dialog is removed before the toast, so the message is not hidden behind it.
      this.owner.removeDialog(Audio163914.GETTING_TRACK_INFO_DIALOG);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio163914 owner;
}
