/*
 * Runs on the owner to replace the progress dialog with a long toast saying the track info could
 * not be fetched.
 */
package com.meldetec.musikinstrumenindia;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio163917 owner;
	
	UnableToGetTrackInfoRunnable(Audio163917 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio163917.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
