/*
 * Holds the Instrumentation passed to setInstrumentation in a volatile field, so every thread sees
 * the latest value; it is null until set.
 */
package com.talnolio.reload;

import java.lang.instrument.Instrumentation;

public class InstrumentationHolder {
    private static volatile Instrumentation instrumentation;

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static void setInstrumentation(Instrumentation i) {
        instrumentation = i;
    }
}
