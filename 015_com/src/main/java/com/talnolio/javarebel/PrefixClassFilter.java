/*
 * Matches a class name only when it starts with none of the configured prefixes; the loader
 * argument is ignored, every prefix is tested, and an empty prefix array matches every name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class PrefixClassFilter implements ClassIdentityFilter {

  final String[] prefixes;

  PrefixClassFilter(String[] prefixes) {
    this.prefixes = prefixes;
  }

  @Override
  public boolean matches(ClassLoader cl, String name) {
    boolean res = true;
    for (int i = 0; i < prefixes.length; i++) {
      String prefix = prefixes[i];
      res &= !name.startsWith(prefix);
    }

    return res;
  }

}
