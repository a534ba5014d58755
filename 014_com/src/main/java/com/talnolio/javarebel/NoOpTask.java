/*
 * Runnable whose run method does nothing; the warmup submits it to a one-thread pool.
 */
package com.talnolio.javarebel;

final class NoOpTask implements Runnable {
  @Override
  public void run() {}
}
