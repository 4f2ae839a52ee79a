package com.meldetec.musikinstrumenindia;

/**
 * Shows dialog 2 with only the title and description, clearing artist, album, year and comment.
 */
final class Audio163913$18
  implements Runnable
{
  final Audio163913 owner;
  final AudioItem item;

  Audio163913$18(Audio163913 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.hideProgressIndicator();
    owner.refreshPlaylistView();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackComment = "";
    owner.trackDescription = item.description;
    owner.buildTrackInfo();
    owner.trackInfoLoaded = true;
    owner.showDialog(2);
  }
}
