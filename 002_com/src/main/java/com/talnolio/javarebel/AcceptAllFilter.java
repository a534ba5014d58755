/*
 * Resource filter that approves every path, whether full or prefix match is asked, with no checks.
 */
package com.talnolio.javarebel;

/**
 * Accepts all paths.
 */
public final class AcceptAllFilter implements ResourceFilter {

  /**
   * Accepting singleton.
   */
  public static final ResourceFilter ACCEPT_ALL = new AcceptAllFilter();

  /**
   * Private so ACCEPT_ALL stays the only instance, shared by every caller.
   */
  private AcceptAllFilter() {
  }

  @Override
  public boolean accepts(String path) {
    return true;
  }

  @Override
  public boolean acceptsPrefix(String path) {
    return true;
  }

  @Override
  public boolean accepts(String path, boolean full) {
    return true;
  }

  @Override
  public String toString() {
    return "[]";
  }

}
