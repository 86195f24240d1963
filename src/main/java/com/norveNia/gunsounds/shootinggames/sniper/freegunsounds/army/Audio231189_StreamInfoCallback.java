/*
 * Receives the outcome of a ShoutcastInfoTask for one AudioItem: a loaded result goes with the
 * item to the owner's showTrackInfoDialog, while an error can only record a failing uri.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

final class Audio231189_StreamInfoCallback implements ShoutcastInfoTask.AudioCallback
{
	final Audio231189 owner;
	final AudioItem item;
	
	Audio231189_StreamInfoCallback(final Audio231189 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResultLoaded(final StreamMetadata result)
	{
		// The result is passed on as given, so any checks on it belong to showTrackInfoDialog.
		owner.showTrackInfoDialog(item, result);				
	}

	@Override
	public final void onErrorStatus(final String uri, final int errorCode)
	{
		// Only codes -1 and -3 record the failing uri. Any other code is ignored.
		switch (errorCode)
		{
		case -1:
		case -3:
			owner.lastFailedUri = uri;
			break;
		}
	}
}
