/*
 * Unchecked exception whose message names the path of a resource that has been removed.
 */
package com.talnolio.javarebel;

public class ResourceRemovedException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ResourceRemovedException(String path) {
    super("Resource '" + path + "' has been removed.");
  }
}
