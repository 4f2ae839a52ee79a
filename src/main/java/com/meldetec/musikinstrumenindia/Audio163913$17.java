package com.meldetec.musikinstrumenindia;

/**
 * Fills the owner's track fields from the lookup, then shows dialog 2. A null result leaves
 * artist, album and year empty.
 */
final class Audio163913$17 implements TrackInfoCallback {
  final Audio163913 owner;
  final AudioItem item;

  Audio163913$17(Audio163913 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.hideProgressIndicator();
    owner.trackTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackComment = "";
    owner.trackDescription = item.description;
    // buildTrackInfo runs after every field is set and before trackInfoLoaded is set to true.
    owner.buildTrackInfo();
    owner.trackInfoLoaded = true;
    owner.refreshPlaylistView();
    owner.showDialog(2);
  }
}
