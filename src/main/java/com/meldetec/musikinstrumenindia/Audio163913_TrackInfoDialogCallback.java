/*
 * Callback that receives looked-up track details, fills the owning screen's track-info fields from
 * the result and the audio item, and then shows the track-info dialog in place of the progress
 * dialog. With no result, the artist, album and year are left empty.
 */
package com.meldetec.musikinstrumenindia;

final class Audio163913_TrackInfoDialogCallback implements TrackInfoCallback {
  final Audio163913 owner;
  final AudioItem item;

  Audio163913_TrackInfoDialogCallback(Audio163913 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is removed first, so both dialogs are never shown together.
    owner.removeDialog(Audio163913.TRACK_INFO_PROGRESS_DIALOG_ID);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // This field is always cleared, since these details never include any Shoutcast data.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // refreshTrackInfoViews runs after every field is set and before showingTrackInfo is set to true.
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.updateTrackInfoDialog();
    owner.showDialog(Audio163913.TRACK_INFO_DIALOG_ID);
  }
}
