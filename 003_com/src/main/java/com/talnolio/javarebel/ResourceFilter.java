/*
 * Decides which class names and resource paths are included.
 */
package com.talnolio.javarebel;

public interface ResourceFilter {

  boolean isClassIncluded(String className);

  boolean isResourceIncluded(String resourcePath);

  boolean isIncluded(String resourcePath, boolean accept);

}
