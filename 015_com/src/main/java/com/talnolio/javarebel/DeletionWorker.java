/*
 * Runs forever on its thread, taking each queued directory from RemotingHelper's shared queue and
 * deleting it; an interrupt restores the flag and ends the loop.
 */
package com.talnolio.javarebel;

import java.io.File;

final class DeletionWorker implements Runnable {
  @Override
  public void run() {
    try {
      while (true) {
        File dir = RemotingHelper.deletionQueue.take();
        RemotingHelper.deleteDir(dir);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
