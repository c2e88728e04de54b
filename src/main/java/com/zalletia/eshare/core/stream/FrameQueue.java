/*
 * Lets a producer thread and a consumer thread hand over frames with back-pressure. Once capacity
 * is reached, put blocks the producer until the consumer polls.
 */
package com.zalletia.eshare.core.stream;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Bounded frame queue: put waits while it is full, poll waits up to the given time. */
public class FrameQueue {

	private final ArrayBlockingQueue<FrameData> queue;

	public FrameQueue(int capacity) {
		queue = new ArrayBlockingQueue<FrameData>(capacity);
	}

	public void put(FrameData data) throws InterruptedException {
		// ArrayBlockingQueue rejects a null frame with NullPointerException.
		queue.put(data);
	}

	/** Returns null when no frame arrives within millis. */
	public FrameData poll(long millis) throws InterruptedException {
		return queue.poll(millis, TimeUnit.MILLISECONDS);
	}

	public void clear() {
		queue.clear();
	}
}
