package com.talnolio.jrebel.remoting;

/**
 * Tells a running {@link Transaction} whether the user has cancelled it.
 */
public interface CancellationTrigger {

  boolean isAborted();
}
