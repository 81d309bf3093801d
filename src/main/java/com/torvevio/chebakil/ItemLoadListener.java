/*
 * Callback for one item request: it passes a loaded item to the player together with the AudioItem
 * it was created for. For some errors it records the failed item's ID on the player.
 */
package com.torvevio.chebakil;

final class ItemLoadListener implements ItemRequest.ItemCallback {

    final Audioplayer_1588891565_a321a09e2a audioPlayer;
    
    final AudioItem item;
    
    ItemLoadListener(Audioplayer_1588891565_a321a09e2a audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void onItemLoaded(LoadedItem requestedItem) {
    	// Both the AudioItem captured at construction and the loaded result go to setControlItem.
    	this.audioPlayer.setControlItem(this.item, requestedItem);
    }

    @Override
    public final void onItemError(String itemId, int error) {
        // Only ERROR_NOT_STARTED and ERROR_DOWNLOAD record the failed item; other errors are
        // ignored.
        if ((error == ItemRequest.ERROR_NOT_STARTED) || (error == ItemRequest.ERROR_DOWNLOAD)) {
            this.audioPlayer.failedItemId = itemId;
        }
    }

}
