/*
 * Receives throwables together with extra report tabs; NOOP_SINK discards them.
 */
package com.talnolio.javarebel;

import java.util.List;

public interface ErrorSink {
    public final static ErrorSink NOOP_SINK = new NoopErrorSink();

    public void report(Throwable t, List<? extends TabProvider> tabs);
}
