/*
 * Gives each thread its own empty reloader stack, created on first access.
 */
package org.zeroturnaround.jrebel.glassfish;

import java.util.Stack;

final class CurrentReloaderLocal extends ThreadLocal<Stack<GlassFishReloader>> {
	@Override
	protected Stack<GlassFishReloader> initialValue() {
		return new ReloaderStack();
	}
}
