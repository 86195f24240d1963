package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.widget.Toast;

final class Audio231189_NoItemRunnable implements Runnable
{
	final Audio231189 owner;

	Audio231189_NoItemRunnable(final Audio231189 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// This only dismisses the waiting dialog and reports the failure. The info dialog is never
		// shown.
		owner.removeDialog(Audio231189.DIALOG_WAITING_HTML);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
