/*
 * Hook asking a default instantiator to reload itself.
 */
package org.zeroturnaround.javarebel.weld;

public interface JrDefaultInstantiator {

    void jrReload();
}
