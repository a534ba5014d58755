/*
 * Thread-local giving each thread its own empty HashSet of names.
 */
package com.talnolio.javarebel;

import java.util.HashSet;

final class InstrumentSetLocal extends ThreadLocal {
	protected Object initialValue() {
		return new HashSet();
	}
}
