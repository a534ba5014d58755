/*
 * A NoClassDefFoundError that keeps the class name, the loader and the bytes that were being
 * defined, so code that catches it can read which definition failed.
 */
package com.talnolio.javarebel;

public class ClassDefinitionError extends NoClassDefFoundError {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final ClassLoader loader;
    private final byte[] bytes;
    
    public ClassDefinitionError(String className, ClassLoader loader, byte[] bytes) {
	    super(className);
	    this.className = className;
	    this.loader = loader;
	    this.bytes = bytes;
	}
    
    public String getClassName() {
    	return className;
    }
    
    public ClassLoader getLoader() {
    	return loader;
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getBytes() {
    	return bytes;
    }
}
