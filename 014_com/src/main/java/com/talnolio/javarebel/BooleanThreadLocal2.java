/*
 * Per-thread Boolean flag whose initial value on every thread is Boolean.FALSE.
 */
package com.talnolio.javarebel;

final class BooleanThreadLocal2 extends ThreadLocal {
	protected Boolean defaultValue() {
		return Boolean.FALSE;
	}
	
	@Override
	protected Object initialValue() {
		return defaultValue();
	}
}
