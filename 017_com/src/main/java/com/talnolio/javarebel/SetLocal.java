/*
 * Thread-local holding a separate, lazily created HashSet for each thread.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

final class SetLocal extends ThreadLocal {

	protected Set createSet() {
		return new HashSet();
	}

	protected Object initialValue() {
		return this.createSet();
	}
}
