/*
 * Class loader filter that matches when the loader's runtime class name starts with any configured
 * prefix; an empty prefix array matches nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassLoaderFilter;

class LoaderPrefixFilter implements ClassLoaderFilter {
  final String[] prefixes;

  LoaderPrefixFilter(String[] prefixes) {
    this.prefixes = prefixes;
  }

  public boolean matches(ClassLoader cl) {
    for (int i = 0; i < prefixes.length; i++) {
      if (cl.getClass().getName().startsWith(prefixes[i])) {
        return true;
      }
    }
    return false;
  }
}
