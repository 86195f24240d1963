package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.widget.Toast;

final class Audio231189$19 implements Runnable
{
	final Audio231189 owner;

	Audio231189$19(final Audio231189 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// This only dismisses dialog 3 and reports the failure. Dialog 2 is never shown.
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
