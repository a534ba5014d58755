/*
 * Single operation that registers a new EJB descriptor, passed untyped, with Weld.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

public interface JrJCDIService {

	public void jrRegisterNewEjbDescriptorWithWeld(Object _bean);

}
