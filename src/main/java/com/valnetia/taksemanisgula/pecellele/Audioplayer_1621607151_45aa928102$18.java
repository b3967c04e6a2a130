package com.valnetia.taksemanisgula.pecellele;

/**
 * This matches the track-info callback without track info, except that access$5500 runs before the
 * fields are filled.
 */
final class Audioplayer_1621607151_45aa928102$18 implements Runnable {
	final Audioplayer_1621607151_45aa928102 activity;
	final AudioItem val$item;

	Audioplayer_1621607151_45aa928102$18(final Audioplayer_1621607151_45aa928102 activity,
			final AudioItem item) {
		this.activity = activity;
		this.val$item = item;
	}
	
	@Override
	public final void run() {

		activity.removeDialog(3);
		
		Audioplayer_1621607151_45aa928102.access$5300(activity);
		Audioplayer_1621607151_45aa928102.access$5500(activity);
		activity.itemTitle = val$item.title;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackExtra = "";
		activity.itemDescription = val$item.description;
			
		Audioplayer_1621607151_45aa928102.access$5100(activity);
			
		activity.infoReady = true;		
		activity.showDialog(2);
	}
}
