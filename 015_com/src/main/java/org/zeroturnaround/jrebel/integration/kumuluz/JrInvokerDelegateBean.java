/*
 * Lets a bean be given the delegate object it works through.
 */
package org.zeroturnaround.jrebel.integration.kumuluz;

public interface JrInvokerDelegateBean {
	void initialize(Object delegate);
}
