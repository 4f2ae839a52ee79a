/*
 * Receives the result of a track info lookup for one item and shows it in the owner's dialog.
 * Title and description come from the item. Artist, album and year come from the result, or are
 * empty strings when the result is null.
 */
package com.meldetec.musikinstrumenindia;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio163917 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio163917 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio163917.DIALOG_GETTING_TRACK_INFO);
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
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// Runs after the fields and views are filled and before showDialog opens the dialog.
		owner.updateTrackInfoDialog();
		owner.showDialog(Audio163917.DIALOG_TRACK_INFO);
	}
}
