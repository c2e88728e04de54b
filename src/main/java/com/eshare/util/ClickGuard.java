/*
 * One timestamp is shared by all callers. For taps at 0, 300 and 600 ms, the second is rapid and
 * the third is accepted, since 600 − 0 ≥ 500.
 */
package com.eshare.util;

/** Drops a tap that follows the last accepted one within a short interval. */
public class ClickGuard {
	private static final long MIN_INTERVAL = 500;
	private static long lastClickTime;

	public static synchronized boolean isRapidClick() {
		long now = System.currentTimeMillis();
		if (now - lastClickTime < MIN_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
