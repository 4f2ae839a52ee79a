/*
 * Fills the owner's track fields from the item alone, with artist, album, year and shoutcast
 * empty, and shows CONFIRM_TRACK_INFO_DIALOG.
 */
package com.meldetec.musikinstrumenindia;

final class Audio163914_ShowTrackInfoRunnable implements Runnable {
   
   
   Audio163914_ShowTrackInfoRunnable(Audio163914 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // The getting-info dialog goes first, so it does not stay open under the result.
      this.owner.removeDialog(Audio163914.GETTING_TRACK_INFO_DIALOG);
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
      // The flag is set after the views refresh and before the dialog opens.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio163914.CONFIRM_TRACK_INFO_DIALOG);
   }

   final Audio163914 owner;
   final AudioItem item;
}
