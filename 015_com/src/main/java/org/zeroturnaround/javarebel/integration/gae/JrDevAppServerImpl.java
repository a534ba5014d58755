package org.zeroturnaround.javarebel.integration.gae;

/**
 * Interface for getting the internal {@link GAEHelper} implementation.
 */
public interface JrDevAppServerImpl {
    /**
     * Returns the helper held by the implementing class.
     */
    GAEHelper jrGetHelper();
}
