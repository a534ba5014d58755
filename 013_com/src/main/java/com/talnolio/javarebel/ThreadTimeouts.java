package com.talnolio.javarebel;

/**
 * Timeout helper for threads and runnables.
 */
public final class ThreadTimeouts {
	/** Hidden constructor. */
	private ThreadTimeouts() {
	}

	/**
	 * Starts the supplied thread and interrupts it if it is still alive after
	 * the time specified.
	 *
	 * @param pThreadToJoin
	 * @param delay
	 * @exception UnsupportedClassException when the thread did not finish in time
	 */
	public static void joinOrInterrupt(Thread pThreadToJoin, long delay)
		throws UnsupportedClassException {
		// The thread must not have been started yet; starting it twice throws
		// IllegalThreadStateException.
		pThreadToJoin.start();

		try {
			// A delay of 0 waits without limit and a negative delay throws
			// IllegalArgumentException. An interrupt of the waiting thread is swallowed and only
			// ends the wait early.
			pThreadToJoin.join(delay);
		} catch (InterruptedException ie) {
		}

		if (pThreadToJoin.isAlive()) {
			// Interrupting only requests a stop; the thread may keep running after the exception
			// is thrown.
			pThreadToJoin.interrupt();
			throw new UnsupportedClassException();
		}
	}

	/**
	 * Runs the supplied runnable, interrupting it if it doesn't complete within
	 * the time specified.
	 *
	 * @param pRunnable
	 * @param pTimeout
	 * @exception UnsupportedClassException when the runnable did not finish in time
	 */
	public static void runWithTimeout(Runnable pRunnable, long pTimeout)
		throws UnsupportedClassException {
		Thread thr = new Thread(pRunnable, "Timeout guard");
		// Daemon, so a runnable that ignores the interrupt cannot keep the JVM alive.
		thr.setDaemon(true);
		joinOrInterrupt(thr, pTimeout);
	}
}
