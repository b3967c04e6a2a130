package com.valnetia.taksemanisgula.pecellele;

final class Audioplayer_1621607151_45aa928102$17 implements TrackInfoCallback {
	final Audioplayer_1621607151_45aa928102 activity;
	final AudioItem val$item;

	Audioplayer_1621607151_45aa928102$17(final Audioplayer_1621607151_45aa928102 activity,
			final AudioItem item) {
		this.activity = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);
		
		Audioplayer_1621607151_45aa928102.access$5300(activity);
		activity.itemTitle = val$item.title;
		// With no track info, the fields become empty strings, never null.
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
		activity.itemDescription = val$item.description;
			
		Audioplayer_1621607151_45aa928102.access$5100(activity);
			
		// infoReady is set only after every info field has been filled.
		activity.infoReady = true;
			
		Audioplayer_1621607151_45aa928102.access$5500(activity);
		activity.showDialog(2);
	}

}
