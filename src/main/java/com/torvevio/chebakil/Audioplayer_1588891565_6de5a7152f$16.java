package com.torvevio.chebakil;

/**
 * Forwards item results to the outer activity and records the failed item for two error ids.
 */
final class Audioplayer_1588891565_6de5a7152f$16 implements ItemRequest.ItemCallback {
	final Audioplayer_1588891565_6de5a7152f outer;
		final AudioItem item;

	Audioplayer_1588891565_6de5a7152f$16(final Audioplayer_1588891565_6de5a7152f outer,
	                                     final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(final LoadedItem result) {
		outer.setControlItem(item, result);
	}

	@Override
	public final void onItemError(final String itemId,
	                          final int errorId) {
		// Only ERROR_NOT_STARTED and ERROR_DOWNLOAD record the failed item; other errors are dropped.
		if ((errorId == ItemRequest.ERROR_NOT_STARTED) || (errorId == ItemRequest.ERROR_DOWNLOAD)) {
			outer.failedItemId = itemId;
		}
	}
}
