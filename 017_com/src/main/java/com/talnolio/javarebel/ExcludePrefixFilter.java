/*
 * Matches a class only when its name starts with none of the prefixes; an empty prefix array
 * matches every class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class ExcludePrefixFilter implements ClassIdentityFilter {

  final String[] prefixes;

  ExcludePrefixFilter(String[] prefixes) {
    this.prefixes = prefixes;
  }

  public boolean matches(ClassLoader classLoader, String className) {
    boolean test = true;
    for (int i = 0; i < prefixes.length; i++)
      test &= !className.startsWith(prefixes[i]);
    return test;
  }

}
