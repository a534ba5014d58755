/*
 * Declares one hook that receives an invoker object for initialization.
 */
package org.zeroturnaround.javarebel.kumuluz;

public interface JrInvokerDelegateBean {

  public void initialize(Object invoker);

}
