package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

/**
 * Matches only names that start with one of the prefixes (the packages of rebel.packages_include
 * and rebel.packages); the include counterpart of PackagePrefixExcludeFilter. An empty prefix
 * array matches nothing.
 */
class PackagePrefixIncludeFilter implements ClassIdentityFilter {
  final String[] includePrefixes;

  PackagePrefixIncludeFilter(String[] includePrefixes) {
    this.includePrefixes = includePrefixes;
  }

  public boolean matches(ClassLoader cl, String className) {
    for (int i = 0; i < includePrefixes.length; i++) {
      if (className.startsWith(includePrefixes[i])) {
        return true;
      }
    }
    return false;
  }
}
