/*
 * Used when no track info can be read for one item. It fills the now-playing fields from the
 * item's title and description only and then shows the info dialog.
 */
package com.valnetia.taksemanisgula.pecellele;

/**
 * This matches the track-info callback without track info, except that removeInfoDialog runs
 * before the fields are filled.
 */
final class Audioplayer_1621607151_45aa928102$18 implements Runnable {
	final Audioplayer_1621607151_45aa928102 activity;
	final AudioItem item;

	Audioplayer_1621607151_45aa928102$18(final Audioplayer_1621607151_45aa928102 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {

		activity.removeDialog(Audioplayer_1621607151_45aa928102.DIALOG_READING_INFO);
		
		// The info request is ended before any field changes, as in the track-info callback.
		Audioplayer_1621607151_45aa928102.endInfoRequest(activity);
		Audioplayer_1621607151_45aa928102.removeInfoDialog(activity);
		activity.itemTitle = item.title;
		// The track fields are cleared, so no title, artist or album from an earlier track stays
		// visible.
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackExtra = "";
		activity.itemDescription = item.description;
			
		Audioplayer_1621607151_45aa928102.showNowPlaying(activity);
			
		activity.infoReady = true;		
		activity.showDialog(Audioplayer_1621607151_45aa928102.DIALOG_INFO);
	}
}
