package com.talnolio.javarebel;

/**
 * Matches classes whose names contain $$$view and always excludes them.
 */
public class ViewProxyMatcher implements ClassFilter2 {

  @Override
  public boolean isProxyClass(ClassLoader cl, String name) {
    return name.lastIndexOf("$$$view") > -1;
  }

  @Override
  public boolean isExcluded(ClassLoader cl, String name) {
    // Every name counts as excluded, even ones isProxyClass rejects.
    return true;
  }

}
