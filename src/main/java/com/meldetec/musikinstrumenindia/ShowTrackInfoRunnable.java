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
		// Like TrackInfoDialogCallback with no track info, except updateTrackInfoDialog runs before the
		// fields are filled.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.updateTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
