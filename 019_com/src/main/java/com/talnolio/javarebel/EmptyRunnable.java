/*
 * A task whose run does nothing; warm-up submits it once to a single-thread pool.
 */
package com.talnolio.javarebel;

final class EmptyRunnable implements Runnable {

  public void run() {
  }
}
