/*
 * Handles the track info for one item. It closes the reading dialog and ends the info request,
 * then fills the activity's now-playing fields from the item and the info, and shows the info
 * dialog.
 */
package com.valnetia.taksemanisgula.pecellele;

final class Audioplayer_1621607151_45aa928102$17 implements TrackInfoCallback {
	final Audioplayer_1621607151_45aa928102 activity;
	final AudioItem item;

	Audioplayer_1621607151_45aa928102$17(final Audioplayer_1621607151_45aa928102 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(Audioplayer_1621607151_45aa928102.DIALOG_READING_INFO);
		
		Audioplayer_1621607151_45aa928102.endInfoRequest(activity);
		activity.itemTitle = item.title;
		if (trackInfo != null) {
			activity.trackTitle = trackInfo.title;
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
		} else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackExtra = "";
		activity.itemDescription = item.description;
			
		Audioplayer_1621607151_45aa928102.showNowPlaying(activity);
			
		activity.infoReady = true;
			
		// Any info dialog already present is removed before DIALOG_INFO is shown again.
		Audioplayer_1621607151_45aa928102.removeInfoDialog(activity);
		activity.showDialog(Audioplayer_1621607151_45aa928102.DIALOG_INFO);
	}

}
