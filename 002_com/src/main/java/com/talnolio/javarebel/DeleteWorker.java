/*
 * Runs forever on its own thread, taking each queued directory from RemotingHelper and deleting
 * it; an interrupt ends the loop.
 */
package com.talnolio.javarebel;

import java.io.File;

class DeleteWorker implements Runnable {
  public void run() {
    try {
      while(true) {
        RemotingHelper.deleteDir(RemotingHelper.deleteQueue.take());
      }
    } catch(InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }
}
