/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 * The player is passed to Toast as its Context.
 */
package com.torvevio.chebakil;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1588891565_a321a09e2a audioPlayer;
    
    TrackInfoErrorRunnable(Audioplayer_1588891565_a321a09e2a audioPlayer) {
        this.audioPlayer = audioPlayer;
    }
    
    @Override
    public final void run() {
    	this.audioPlayer.removeDialog(3);
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
    }
    
}
