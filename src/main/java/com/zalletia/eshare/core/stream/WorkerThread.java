/*
 * Runs a subclass's threadLoop once on a new thread named after the subclass. The running flag is
 * the only stop signal besides interrupt.
 */
package com.zalletia.eshare.core.stream;

/** A thread running threadLoop until stopThread; threadLoop checks isRunning. */
public abstract class WorkerThread {

	private volatile boolean running;

	private Thread thread;

	public synchronized void startThread() {
		// A second start while a thread exists is ignored. After stopThread a new thread can start
		// even if the old loop is still finishing.
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				threadLoop();
			}
		}, getClass().getSimpleName());
		thread.start();
	}

	/** Clears the flag and interrupts any wait; it does not wait for the loop to end. */
	public synchronized void stopThread() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	public boolean isRunning() {
		return running;
	}

	protected abstract void threadLoop();
}
