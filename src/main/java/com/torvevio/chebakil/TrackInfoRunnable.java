/*
 * Shows the track info dialog with no fetched data: it removes dialog 3, ends the request, and
 * sets artist, album, year and description to empty strings, keeping only the item's playlist ID
 * and title.
 */
package com.torvevio.chebakil;

final class TrackInfoRunnable implements Runnable {

    final Audioplayer_1588891565_a321a09e2a audioPlayer;
    
    final AudioItem item;
    
    TrackInfoRunnable(Audioplayer_1588891565_a321a09e2a audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	this.audioPlayer.removeDialog(3);
    	this.audioPlayer.finishTrackInfoRequest();
    	// Unlike TrackInfoLoadListener, labels are refreshed here before the fields are reset and
    	// before trackInfoReady is set.
    	this.audioPlayer.updateLabels();
    	this.audioPlayer.trackInfoPlaylistId = this.item.trackPlaylistId;
		this.audioPlayer.trackInfoArtist = "";
		this.audioPlayer.trackInfoAlbum = "";
		this.audioPlayer.trackInfoYear = "";
    	this.audioPlayer.trackInfoDescription = "";
    	this.audioPlayer.trackInfoTitle = this.item.title;
    	this.audioPlayer.updateTrackInfoset();
    	this.audioPlayer.trackInfoReady = true;
    	this.audioPlayer.showDialog(2); // Track Info
    }
 
}
