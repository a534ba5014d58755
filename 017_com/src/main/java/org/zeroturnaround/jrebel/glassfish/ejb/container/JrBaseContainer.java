/*
 * Declares an EJB container contract to set an untyped application, reinitialize the container,
 * and check and then reload.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

public interface JrBaseContainer {

    void jrSetApplication(Object jea);

    void jrReinitializeContainer();
    
    void jrCheckAndReload();
}
