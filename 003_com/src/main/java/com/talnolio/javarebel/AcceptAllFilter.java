/*
 * ResourceFilter that includes every class and resource; the private constructor leaves the shared
 * INSTANCE as the only object.
 */
package com.talnolio.javarebel;

/**
 * Include everything.
 */
public class AcceptAllFilter implements ResourceFilter {

  public static ResourceFilter INSTANCE = new AcceptAllFilter();

  private AcceptAllFilter() {}

  public boolean isClassIncluded(String name) {
    return true;
  }

  public boolean isResourceIncluded(String path) {
    return true;
  }

  public boolean isIncluded(String path, boolean directoryPath) {
    return true;
  }

  public String toString() {
    return "[]";
  }

}
