/*
 * Single shared hand-off between logging callers, which enqueue, and the writer thread, which
 * blocks in dequeue. The no-argument LinkedBlockingQueue is unbounded, so the 50 ms offer timeout
 * only comes into play if capacity runs out.
 */
package com.talnolio.javarebel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class LogEventQueue {

	private static final int OFFER_TIMEOUT_MS = 50;
	private static final LinkedBlockingQueue/*<LogRequest>*/queue = new LinkedBlockingQueue();

	public static void enqueue(LogRequest req) {
		try {
			// The result of offer is ignored; an interrupt while waiting drops the request and
			// restores the thread's interrupt flag.
			queue.offer(req, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			Thread t = Thread.currentThread();
			t.interrupt();
		}
	}

	public static LogRequest dequeue() throws InterruptedException {
		return (LogRequest)queue.take();
	}

	public static void clearQueue() {
		queue.clear();
	}
}
