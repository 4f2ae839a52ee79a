/*
 * Handles the stream info outcome for one item: a loaded result goes with the item to
 * owner.showTrackInfo, and an error may record the stream URL.
 */
package com.meldetec.musikinstrumenindia;

final class Audio163913_TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
  final Audio163913 owner;
  final AudioItem item;

  Audio163913_TrackInfoLoadCallback(Audio163913 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onError(String streamUrl, int code)
  {
    // Only codes -1 and -3 record the message; all other codes are dropped.
    switch (code)
    {
    case -1: 
    case -3: 
      owner.lastBadStreamUrl = streamUrl;
      break;
    // Other codes leave lastBadStreamUrl as it was, including any earlier URL.
    default: 
      break;
    }
  }
  
  @Override
  public final void onLoaded(AudioInfoResult result)
  {
    owner.showTrackInfo(item, result);
  }
}
