package com.valnetia.taksemanisgula.pecellele;

/**
 * Each listener is bound to one item, and the loaded result is handed to the activity together
 * with that item.
 */
final class Audioplayer_1621607151_45aa928102$16 implements ItemLoader.OnItemLoadListener {
	final Audioplayer_1621607151_45aa928102 outer;
	final AudioItem item;

	Audioplayer_1621607151_45aa928102$16(Audioplayer_1621607151_45aa928102 sthis,
			AudioItem item_) {
		this.outer = sthis;
		this.item = item_;
	}

	@Override
	public final void onItemLoaded(LoadedItem loadedItem) {
		Audioplayer_1621607151_45aa928102.access$3300(outer, item, loadedItem);
	}

	@Override
	public final void onError(String path, int code) {
		// Remember the path only for error codes -3 and -1
		if (code == -3 
				|| code == -1) {
			// A later error overwrites an earlier path.
			outer.errorPath = path;
		}
	}

}
