package com.meldetec.musikinstrumenindia;

import android.widget.Toast;

final class Audio163915$19 implements Runnable {
   
   Audio163915$19(Audio163915 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio163915 owner;
}
