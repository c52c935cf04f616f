package com.melridex.synapse.Utilities.mediapicker.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Bounded work queue that hands out the newest entry first, so the thumbnails of the cells just
 * scrolled into view load before those queued earlier.
 */
public class BlockingLifoQueue<E> extends LinkedBlockingDeque<E> {

	public BlockingLifoQueue(int capacity) {
		super(capacity);
	}

	/**
	 * ThreadPoolExecutor queues through offer, and takes from the head.
	 */
	@Override
	public boolean offer(E e) {
		return offerFirst(e);
	}
}
