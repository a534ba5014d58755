/*
 * Thread-local that starts each thread with its own zeroed DepthCounter.
 */
package com.talnolio.javarebel;

final class InvokeDepthLocal extends ThreadLocal {
	protected Object initialValue() {
		return new DepthCounter(null);
	}
}
