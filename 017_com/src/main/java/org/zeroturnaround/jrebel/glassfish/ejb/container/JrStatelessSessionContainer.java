/*
 * Interface declaring a single no-argument method that returns nothing.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

public interface JrStatelessSessionContainer {

	void jrReinitializeEJBLocalBusinessObjectImpl();

}
