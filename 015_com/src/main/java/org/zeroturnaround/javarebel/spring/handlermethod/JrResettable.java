/*
 * Declares a single no-argument reset operation.
 */
package org.zeroturnaround.javarebel.spring.handlermethod;

public interface JrResettable {

  public void reset();

}
