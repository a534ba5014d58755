package com.talnolio.javarebel;

/**
 * Indicates that virtual resource has been removed from the source.
 */
public class ResourceRemovedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so readBytes and openStream callers need not declare it.
     */
    public ResourceRemovedException(String resourceName) {
      super("Resource '" + resourceName + "' has been removed.");
    }

}
