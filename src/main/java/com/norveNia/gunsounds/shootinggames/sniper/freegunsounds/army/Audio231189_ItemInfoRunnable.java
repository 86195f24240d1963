/*
 * Fills the owner's track-info fields from an AudioItem alone and opens the info dialog, leaving
 * artist, album, year and shoutcast empty; it needs no tag reading or stream lookup.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

final class Audio231189_ItemInfoRunnable implements Runnable
{
	final Audio231189 owner;
	final AudioItem item;
	
	Audio231189_ItemInfoRunnable(final Audio231189 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio231189.DIALOG_WAITING_HTML);
		owner.trackInfoLoadingGone();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// The title and description come only from the item.
		owner.trackInfoDescription = item.description;
		
		// Every field is set first, so completeTrackInfo and the dialog see this item's values and
		// not those of an earlier track.
		owner.completeTrackInfo();
		
		owner.showingTrackInfo = true;
		owner.trackInfoChanged();
		
		owner.showDialog(Audio231189.DIALOG_TRACK_INFO);			
	}
}
