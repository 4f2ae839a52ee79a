/*
 * Receives track info for one AudioItem and shows it. It removes the progress dialog, resets the
 * owner's track info, and fills the fields from the item's title and description and from the
 * info's artist, album and year. It then refreshes the views, marks the info as showing, and opens
 * the confirmation dialog.
 */
package com.meldetec.musikinstrumenindia;

final class Audio163914_TrackInfoDialogCallback implements TrackInfoCallback {
   
   
   Audio163914_TrackInfoDialogCallback(Audio163914 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(Audio163914.GETTING_TRACK_INFO_DIALOG);
      this.owner.resetTrackInfo();
      this.owner.trackInfoTitle = item.title;
      if (info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         // With no info, artist, album and year are blanked so no earlier track's values remain.
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = item.description;
      this.owner.refreshTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.updateTrackInfoDialog();
      this.owner.showDialog(Audio163914.CONFIRM_TRACK_INFO_DIALOG);
   }

   final Audio163914 owner;
   final AudioItem item;
}
