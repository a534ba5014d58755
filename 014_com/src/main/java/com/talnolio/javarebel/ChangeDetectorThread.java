/*
 * Thread whose body is the detector's endless poll loop; run never returns.
 */
package com.talnolio.javarebel;

final class ChangeDetectorThread extends Thread {
  ChangeDetectorThread(String name) {
    super(name);
  }
  
  @Override
  public void run() {
    ClassChangeDetector.pollLoop();
  }
}
