/*
 * Contract for objects that can be put back to their initial state through jrReset.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

public interface JrResettable {

  void jrReset();

}
