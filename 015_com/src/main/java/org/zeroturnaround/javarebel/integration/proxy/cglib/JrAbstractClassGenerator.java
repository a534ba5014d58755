package org.zeroturnaround.javarebel.integration.proxy.cglib;

/**
 * Methods a CGLIB proxy class generator provides for regenerating proxy classes.
 */
public interface JrAbstractClassGenerator {

    /**
     * Generate the class bytecode.
     *
     * @throws Exception can throw anything.
     * @return byte[] the bytecode.
     */
    byte[] jrGetBytes(String className) throws Exception;

    /**
     * Get the list of classes on which this proxy class is dependent
     *
     * @return Class[] list of classes the proxy is dependent on.
     */
    Class<?>[] jrFindDependentClasses();
}
