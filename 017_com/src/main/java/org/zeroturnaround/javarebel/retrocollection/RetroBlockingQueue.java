/*
 * Minimal queue contract: membership check, add, and a poll bounded by a timeout.
 */
package org.zeroturnaround.javarebel.retrocollection;

public interface RetroBlockingQueue {

  boolean contains(Object o);

  boolean add(Object o);


  public Object poll(long timeout) throws InterruptedException;
}
