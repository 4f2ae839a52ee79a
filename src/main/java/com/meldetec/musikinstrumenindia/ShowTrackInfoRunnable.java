package com.meldetec.musikinstrumenindia;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio163917 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio163917 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Like TrackInfoDialogCallback with no track info, except setRemoteControl runs before the
		// fields are filled.
		owner.removeDialog(3);
		owner.setupTrackInfoRemoteControl();
		owner.setRemoteControl();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoAllowPlayStream();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
