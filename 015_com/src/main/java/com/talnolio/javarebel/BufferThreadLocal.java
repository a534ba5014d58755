/*
 * Gives each thread its own ThreadBuffer, created on first get through createBuffer, which a
 * subclass can override.
 */
package com.talnolio.javarebel;

final class BufferThreadLocal extends ThreadLocal {

	@Override
	protected Object initialValue() {
		return createBuffer();
	}

	protected ThreadBuffer createBuffer() {
		return new ThreadBuffer();
	}
}
