package com.talnolio.jdi;

/**
 * Told by {@link JRVirtualMachine#threadStateChanged()} when threads may have been resumed,
 * suspended or popped, so that state cached from them is dropped.
 */
public interface JRThreadStateListener {

  void threadStateMayHaveChanged();
}
