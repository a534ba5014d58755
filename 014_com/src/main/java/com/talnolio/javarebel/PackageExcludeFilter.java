/*
 * Matches a class only when its name starts with none of the prefixes. With prefix a.b., the class
 * a.b.C gives false and x.D gives true. An empty prefix array matches everything.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

final class PackageExcludeFilter implements ClassIdentityFilter {
  final String[] prefixes;

  PackageExcludeFilter(String[] prefixes) {
    this.prefixes = prefixes;
  }

  public boolean matches(ClassLoader loader, String className) {
    boolean res = true;
    for (int i = 0; i < prefixes.length; i++) {
      res &= !className.startsWith(prefixes[i]);
    }
    return res;
  }
}
