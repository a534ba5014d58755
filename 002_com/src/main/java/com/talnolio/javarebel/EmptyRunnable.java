/*
 * Runnable whose run does nothing, for code that needs a task.
 */
package com.talnolio.javarebel;

class EmptyRunnable implements Runnable {

	@Override
	public void run() {
		// no-op
	}

}
