package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

/**
 * Proxy interface for additional functionality in JavaRebel ClassLoader.
 *
 */
public interface JrClassLoader {

    /**
     * Called from regenerated proxies to define each auxiliary type's bytes in the proxy's own
     * loader.
     */
    Class defineClass(String className, byte[] bytecode) throws ClassNotFoundException;
}
