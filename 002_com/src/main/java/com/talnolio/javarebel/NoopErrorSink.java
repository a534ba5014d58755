/*
 * Discards every report; ErrorSink.NOOP_SINK is an instance of it.
 */
package com.talnolio.javarebel;

import java.util.List;

class NoopErrorSink implements ErrorSink {
    @Override
    public void report(Throwable t, List<? extends TabProvider> tabs) {
        // skip
    }
}
