package com.meldetec.musikinstrumenindia;

/**
 * Callback for a stream info request on an item; a successful load is shown as track info for that
 * item.
 */
final class Audio163915_TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
   
   Audio163915_TrackInfoLoadCallback(Audio163915 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(AudioInfoResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String streamUrl, int responseCode) {
	   // Only response codes -3 and -1 keep the stream URL on the owner, and every other code
	   // is ignored.
	   switch(responseCode) {
	   case -3:
	   case -1:
		   this.owner.lastBadStreamUrl = streamUrl;
	   default:
	   }
   }

   final Audio163915 owner;
   final AudioItem item;
}
