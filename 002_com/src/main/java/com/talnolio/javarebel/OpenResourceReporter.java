/*
 * Endless loop logging the registered open resources every five seconds; interrupts are ignored.
 */
package com.talnolio.javarebel;

class OpenResourceReporter implements Runnable {

  @Override
  public void run() {
    while (true) {
      try {
        ResourceLeakRegistry.dumpOpenResources();
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        
      }
    }
  }

}
