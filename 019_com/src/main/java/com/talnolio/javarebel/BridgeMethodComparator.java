/*
 * Orders Methods so bridge methods sort last: 1 when only the first is a bridge, -1 when only the
 * second is, else 0.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Comparator;

final class BridgeMethodComparator implements  Comparator {

	public int compareBridge(final Method _m1, final Method _m2) {
		int cmp = 0;
		if (_m1.isBridge()) {
			cmp++;
		}
		if (_m2.isBridge()) {
			cmp--;
		}
		return cmp;
	}

	@Override
	public int compare(final Object _m1, final Object _m2) {
		return compareBridge((Method)_m1, (Method)_m2);
	}
}
