package com.talnolio.reload;

/**
 * Thread that runs the change detection loop.
 */
class DetectorThread extends Thread {
  DetectorThread(String name) {
    super(name);
  }

  /**
   * Never returns, because the detection loop runs for the life of the JVM.
   */
  public void run() {
    ClassChangeDetector.runDetector();
  }
}
