package com.meldetec.musikinstrumenindia;

import android.widget.Toast;

final class Audio163914$19 implements Runnable {
   
   Audio163914$19(Audio163914 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio163914 owner;
}
