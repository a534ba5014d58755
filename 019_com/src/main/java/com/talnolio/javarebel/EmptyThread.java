/*
 * Named thread whose run method does nothing, so it ends once started.
 */
package com.talnolio.javarebel;

final class EmptyThread extends Thread {
  
  EmptyThread(String threadName) {
    super(threadName);
  }
  
  public void run() {
  }
}
