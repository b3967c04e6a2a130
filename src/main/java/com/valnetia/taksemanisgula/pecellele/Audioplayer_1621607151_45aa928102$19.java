package com.valnetia.taksemanisgula.pecellele;

import android.widget.Toast;

/**
 * On failure, this shows a toast instead of dialog 2 and leaves the info fields and infoReady
 * untouched.
 */
final class Audioplayer_1621607151_45aa928102$19 implements Runnable {
	final Audioplayer_1621607151_45aa928102 activity;

	Audioplayer_1621607151_45aa928102$19(Audioplayer_1621607151_45aa928102 a) {
		activity = a;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
