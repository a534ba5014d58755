package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

/**
 * This interface is for such request wrappers which can close internal request instances.
 */
public interface JrRemotingRequestCloser {
    /**
     * Closes the request instances held by the wrapper.
     */
    void jrClose();
}
