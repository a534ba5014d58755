/*
 * Runnable that does nothing when run, where some task is required.
 */
package com.talnolio.javarebel;

class EmptyTask implements Runnable {

	@Override
	public void run() {
		// no-op
	}

}
