/*
 * Holds one frame as the byte array, the count of valid bytes in it and the timestamp. The array
 * is stored as given, so the producer must not reuse it.
 */
package com.zalletia.eshare.core.stream;

/** One coded frame (Annex B bytes) with its timestamp in milliseconds. */
public class FrameData {

	private final byte[] data;

	private final int size;

	private final long timestamp;

	public FrameData(byte[] data, int size, long timestamp) {
		this.data = data;
		this.size = size;
		this.timestamp = timestamp;
	}

	public byte[] getData() {
		return data;
	}

	public int getSize() {
		return size;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
