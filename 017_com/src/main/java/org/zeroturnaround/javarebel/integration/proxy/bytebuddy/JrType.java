package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

/**
 * Proxy interface for additional functionality in ByteBuddy.
 *
 */
public interface JrType {

    /**
     * Gets original type of the instance.
     */
    Class jrGetOrigin();

    /**
     * Sets original type of the instance.
     */
    void jrSetOrigin(Class clazz);
}
