/*
 * Callback run when track info for an item arrives. It removes dialog 3, ends the pending request
 * and copies artist, album and year onto the player, then rebuilds the info set, refreshes labels
 * and shows the track info dialog.
 */
package com.torvevio.chebakil;

final class TrackInfoLoadListener implements TrackInfoCallback {

    final Audioplayer_1588891565_a321a09e2a audioPlayer;
    
    final AudioItem item;
    
    TrackInfoLoadListener(Audioplayer_1588891565_a321a09e2a audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    	this.audioPlayer.removeDialog(3);
    	this.audioPlayer.finishTrackInfoRequest();
    	this.audioPlayer.trackInfoPlaylistId = this.item.trackPlaylistId;
    	if (null != trackInfo) {
    		this.audioPlayer.trackInfoArtist = trackInfo.artist;
    		this.audioPlayer.trackInfoAlbum = trackInfo.album;
    		this.audioPlayer.trackInfoYear = trackInfo.year;
    	} else {
    		this.audioPlayer.trackInfoArtist = "";
    		this.audioPlayer.trackInfoAlbum = "";
    		this.audioPlayer.trackInfoYear = "";
    	}
    	// The description is always cleared, and the title always comes from the item, never from
    	// trackInfo.
    	this.audioPlayer.trackInfoDescription = "";
    	this.audioPlayer.trackInfoTitle = this.item.title;
    	this.audioPlayer.updateTrackInfoset();
    	// The ready flag is set only after every field is filled and the info set rebuilt.
    	this.audioPlayer.trackInfoReady = true;
    	this.audioPlayer.updateLabels();
    	this.audioPlayer.showDialog(2); // Track Info
    }
 
}
