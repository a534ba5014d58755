/*
 * Static queue linking loggers to whatever takes events. It is unbounded, so offers normally
 * succeed at once; the 50 ms timeout only caps waiting, and interrupts are restored.
 */
package com.talnolio.javarebel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class LogQueue {

	private static final int OFFER_TIMEOUT_MS = 50;

	private static final LinkedBlockingQueue<LogEvent> queue = new LinkedBlockingQueue<LogEvent>();

  public static void enqueue(LogEvent e) {
		try {
			if (queue != null) {
				queue.offer(e, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException ign) {
      Thread.currentThread().interrupt();
		}
	}

	public static LogEvent take() throws InterruptedException {
		return queue.take();
	}

	public static void clear() {
		queue.clear();
	}

}
