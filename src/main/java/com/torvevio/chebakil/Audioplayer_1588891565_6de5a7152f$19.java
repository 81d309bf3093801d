package com.torvevio.chebakil;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1588891565_6de5a7152f$19 implements Runnable {
	final Audioplayer_1588891565_6de5a7152f outer;

	Audioplayer_1588891565_6de5a7152f$19(final Audioplayer_1588891565_6de5a7152f outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
