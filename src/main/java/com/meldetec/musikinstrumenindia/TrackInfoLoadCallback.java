package com.meldetec.musikinstrumenindia;

final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback
{
	final Audio163917 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio163917 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(AudioInfoResult result)
	{
		owner.showTrackInfoDialogAndShow(item, result);
	}
	
	@Override
	public final void onError(String streamUrl, int result)
	{
		// Only result codes -3 and -1 store the stream URL. Any other code leaves lastBadStreamUrl unchanged.
		switch (result)
		{
			case -3:
			case -1:
				owner.lastBadStreamUrl = streamUrl;
				break;
			default:
				break;
		}
	}
}
