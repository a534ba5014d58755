/*
 * Carries one store request, its operation and arguments, and blocks callers of getResult until
 * another thread supplies the answer through setResult.
 */
package com.talnolio.javarebel;

class PendingResult {
  public final StoreOperation type;
  public final Object[] args;
  private Object result;
  private boolean done = false;

  public PendingResult(StoreOperation type, Object... args) {
    this.type = type;
    this.args = args;
  }

  void setResult(Object obj) {
    synchronized (this) {
      result = obj;
      done = true;
      notifyAll();
    }
  }

  Object getResult() {
    synchronized (this) {
      // Loops because wait can return without a notification.
      while (!isDone()) {
        try {
          wait();
        } catch (InterruptedException e) {
          // ignore
        }
      }
    }

    return result;
  }

  private boolean isDone() {
    return done;
  }
}
