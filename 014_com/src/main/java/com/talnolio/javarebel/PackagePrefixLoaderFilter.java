/*
 * Matches a class loader when the name of its runtime class starts with any of the prefixes,
 * stopping at the first hit. An empty prefix array matches no loader.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassLoaderFilter;

final class PackagePrefixLoaderFilter implements ClassLoaderFilter {
  final String[] prefixes;

  PackagePrefixLoaderFilter(String[] prefixes) {
    this.prefixes = prefixes;
  }

  public boolean matches(ClassLoader loader) {
    for (int i = 0; i < prefixes.length; i++) {
      if (loader.getClass().getName().startsWith(prefixes[i])) {
        return true;
      }
    }
    return false;
  }
}
