/*
 * Runs on the owner to show the track info dialog for an item using only its title and
 * description. It drops the progress dialog, resets the owner's track info fields, fills them with
 * the title, the description and empty strings for the rest, refreshes the views, marks the dialog
 * as showing and opens it.
 */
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
		owner.removeDialog(Audio163917.DIALOG_GETTING_TRACK_INFO);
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
		
		owner.showDialog(Audio163917.DIALOG_TRACK_INFO);
	}
}
