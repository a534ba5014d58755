/*
 * Named thread whose run does nothing, so it ends as soon as started.
 */
package com.talnolio.javarebel;

class NoOpThread extends Thread {

	NoOpThread(final String name) {
		super(name);
	}

	@Override
	public void run() {
		// no-op
	}

}
