/*
 * Carries one store operation and its arguments to whoever performs it, and hands the result back
 * to a thread blocked in await.
 */
package com.talnolio.javarebel;

class FutureResult {

  public final StoreOperation operation;
  public final Object[] args;
  private Object result;
  private boolean done = false;

  public FutureResult(StoreOperation operation, Object... args) {
    this.operation = operation;
    this.args = args;
  }

  void complete(Object result) {
    synchronized (this) {
      this.result = result;
      this.done = true;
      notifyAll();
    }
  }

  /**
   * Waits until complete has run, ignoring interrupts, then returns the value that was passed to
   * complete.
   */
  Object await() {
    synchronized (this) {
      while (!isDone()) {
        try {
          wait();
        } catch (InterruptedException e) {
        }
      }
    }
    return result;
  }

  private boolean isDone() {
    return done;
  }

}
