package org.zeroturnaround.jrebel.glassfish.ejb.container;

/**
 * Declares a single operation that registers a new EJB descriptor passed as an untyped object.
 */
public interface JrJCDIService {
    void jrRegisterNewEjbDescriptorWithWeld(Object eb);
}
