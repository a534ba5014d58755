/*
 * Countdown latch on the object monitor: await blocks until countDown brings the count to zero,
 * which wakes all waiters. Further countDown calls are ignored.
 */
package com.talnolio.javarebel;

public class CountLatch {

	private int count;
	
	public CountLatch(int initialCount) {
		if (initialCount < 0) {
			throw new IllegalArgumentException("count < 0");
		}
		this.count = initialCount;
	}

	public void await() throws InterruptedException {
		// The interrupt flag is checked even when the count is already zero.
		if (Thread.interrupted()) throw new InterruptedException();
		synchronized(this) {
			while(count > 0) {
				wait();
			}
		}
	}

	public synchronized void countDown() {
		if (count == 0) return;
		if (--count == 0) {
			notifyAll();
		}
	}

	public long getCount() {
		return count;
	}

	public String toString() {
		return super.toString() + "[Count = " + getCount() + "]";
	}
}
