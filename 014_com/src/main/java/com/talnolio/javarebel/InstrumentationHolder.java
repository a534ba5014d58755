/*
 * Static holder for an Instrumentation handle; getInstrumentation returns null until
 * setInstrumentation has been called.
 */
package com.talnolio.javarebel;

import java.lang.instrument.Instrumentation;

public class InstrumentationHolder {
	private static Instrumentation instrumentation = null;
	
	public static Instrumentation getInstrumentation() {
		return instrumentation;
	}
	public static void setInstrumentation(Instrumentation instrumentation) {
		InstrumentationHolder.instrumentation = instrumentation;
	}
}
