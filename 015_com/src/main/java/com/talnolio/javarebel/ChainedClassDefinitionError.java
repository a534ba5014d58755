/*
 * A NoClassDefFoundError that names the class and carries the failure behind it as its cause.
 */
package com.talnolio.javarebel;

public class ChainedClassDefinitionError extends NoClassDefFoundError {
    private static final long serialVersionUID = 1L;

    public ChainedClassDefinitionError(String className, Throwable ex) {
	    super(className);
	    initCause(ex);
	}
}
