package com.valnetia.taksemanisgula.pecellele;

import android.widget.Toast;

/**
 * On failure, this shows a toast instead of the info dialog and leaves the info fields and
 * infoReady untouched.
 */
final class Audioplayer_1621607151_45aa928102$19 implements Runnable {
	final Audioplayer_1621607151_45aa928102 activity;

	Audioplayer_1621607151_45aa928102$19(Audioplayer_1621607151_45aa928102 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audioplayer_1621607151_45aa928102.DIALOG_READING_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
