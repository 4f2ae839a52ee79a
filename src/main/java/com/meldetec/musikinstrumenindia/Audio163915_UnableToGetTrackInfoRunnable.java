/*
 * Ends a failed track info lookup: dialog 3 is closed and a long error toast is shown.
 */
package com.meldetec.musikinstrumenindia;

import android.widget.Toast;

final class Audio163915_UnableToGetTrackInfoRunnable implements Runnable {
   
   Audio163915_UnableToGetTrackInfoRunnable(Audio163915 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      // Removal comes first, so the toast is not shown while that dialog is still open.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio163915 owner;
}
