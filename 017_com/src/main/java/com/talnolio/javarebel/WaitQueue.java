/*
 * Abstract queue of WaitNode objects with enqueue and dequeue operations.
 */
package com.talnolio.javarebel;

public abstract class WaitQueue {
  public abstract void enqueue(WaitNode node);
  public abstract WaitNode dequeue();
}
