/*
 * Shows dialog 2 with the item's title and description only, clearing artist, album, year and
 * shoutcast on the owner.
 */
package com.meldetec.musikinstrumenindia;

final class Audio163915_ShowTrackInfoRunnable implements Runnable {
   
   
   Audio163915_ShowTrackInfoRunnable(Audio163915 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the fields are reset, so it never stays open with the info
      // dialog.
      this.owner.removeDialog(3);
      this.owner.resetTrackInfo();
      // Here the dialog is updated before the fields are set.
      this.owner.updateTrackInfoDialog();
      this.owner.trackInfoTitle = item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = item.description;
      this.owner.refreshTrackInfoViews();
      // The flag becomes true only after the views are refreshed, just before dialog 2 opens.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio163915 owner;
   final AudioItem item;
}
