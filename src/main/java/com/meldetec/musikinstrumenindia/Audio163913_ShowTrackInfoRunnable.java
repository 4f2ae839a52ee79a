/*
 * Opens the track info dialog using only the item's title and description, writing straight into
 * the owner's track fields.
 */
package com.meldetec.musikinstrumenindia;

/**
 * Shows dialog 2 with only the title and description, clearing artist, album, year and comment.
 */
final class Audio163913_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio163913 owner;
  final AudioItem item;

  Audio163913_ShowTrackInfoRunnable(Audio163913 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // The progress dialog is removed first, so it does not stay behind the info dialog.
    owner.removeDialog(Audio163913.TRACK_INFO_PROGRESS_DIALOG_ID);
    owner.resetTrackInfo();
    // The dialog is updated right after the reset, while the fields are still empty.
    owner.updateTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    // The flag is set before showDialog, so the owner sees the dialog as showing when it is built.
    owner.showingTrackInfo = true;
    owner.showDialog(Audio163913.TRACK_INFO_DIALOG_ID);
  }
}
