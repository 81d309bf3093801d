package com.torvevio.chebakil;

/**
 * Fills the outer activity's track fields from the looked-up info and then shows dialog 2.
 */
final class Audioplayer_1588891565_6de5a7152f$17 implements TrackInfoCallback {
	final Audioplayer_1588891565_6de5a7152f outer;
		final AudioItem item;

	Audioplayer_1588891565_6de5a7152f$17(final Audioplayer_1588891565_6de5a7152f outer,
	                                     final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown so both are not on screen together.
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackTitle = item.title;

		// With no track info the artist, album and genre become empty strings rather than null.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}

		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.updateTrackInfoset();
		// infoReady is set only after all track fields are filled, so readers never see partial
		// data.
		outer.infoReady = true;
		outer.updateLabels();
		outer.showDialog(2);
	}
}
