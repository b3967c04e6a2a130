/*
 * Passes the result of loading one AudioItem on to the activity. A successful load hands the item
 * and its loaded data to playLoadedItem, and a failed load may record the failing path.
 */
package com.valnetia.taksemanisgula.pecellele;

final class Audioplayer_1621607151_45aa928102$16 implements ItemLoader.OnItemLoadListener {
	final Audioplayer_1621607151_45aa928102 activity;
	final AudioItem item;

	Audioplayer_1621607151_45aa928102$16(Audioplayer_1621607151_45aa928102 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadedItem loadedItem) {
		Audioplayer_1621607151_45aa928102.playLoadedItem(activity, item, loadedItem);
	}

	@Override
	public final void onError(String path, int code) {
		// Remember the path only for unreadable and missing files
		if (code == ItemLoader.ERROR_UNREADABLE 
				|| code == ItemLoader.ERROR_NOT_FOUND) {
			// Any other error code leaves errorPath as it was.
			activity.errorPath = path;
		}
	}

}
