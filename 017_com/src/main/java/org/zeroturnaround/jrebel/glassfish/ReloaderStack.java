/*
 * A reloader stack whose peek returns null when empty instead of throwing.
 */
package org.zeroturnaround.jrebel.glassfish;

import java.util.Stack;

class ReloaderStack extends Stack<GlassFishReloader> {
	private static final long serialVersionUID = 1L;
	@Override
	public synchronized GlassFishReloader peek() {
		if (isEmpty()) {
			return null;
		}
		return super.peek();
	}
}
