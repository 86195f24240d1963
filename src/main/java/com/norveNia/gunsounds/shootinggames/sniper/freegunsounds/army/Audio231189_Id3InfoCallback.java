/*
 * Callback that runs once track info has loaded. It removes the waiting dialog and copies the
 * item's title and description, plus the loaded artist, album and year, into its owning
 * Audio231189's track-info fields. It then shows the track-info dialog. A null result leaves
 * artist, album and year empty, and the shoutcast field is always cleared.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

final class Audio231189_Id3InfoCallback implements TrackInfoCallback
{
	final Audio231189 owner;
	final AudioItem item;

	Audio231189_Id3InfoCallback(final Audio231189 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{					
		// The fields must be set before completeTrackInfo and showDialog so the dialog sees
		// them.
		owner.removeDialog(Audio231189.DIALOG_WAITING_HTML);
		owner.trackInfoLoadingGone();
		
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
		
		owner.completeTrackInfo();

		owner.showingTrackInfo = true;
		owner.trackInfoChanged();
		
		owner.showDialog(Audio231189.DIALOG_TRACK_INFO);
	}
}
