package org.zeroturnaround.javarebel;

/**
 * Callback run once the application's main method has been called.
 *
 * @see Integration#addAfterMainCallback(AfterMainCallback)
 */
public interface AfterMainCallback {

  void afterMainCalled();
}
