package com.torvevio.chebakil;

/**
 * Shows dialog 2 with only title and path when no track info is available; the other fields are
 * cleared to empty.
 */
final class Audioplayer_1588891565_6de5a7152f$18 implements Runnable {
	final Audioplayer_1588891565_6de5a7152f outer;
		final AudioItem item;

	Audioplayer_1588891565_6de5a7152f$18(final Audioplayer_1588891565_6de5a7152f outer,
	                                           final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.updateLabels();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.updateTrackInfoset();
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
