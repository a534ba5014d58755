/*
 * Class identity filter that matches only names starting with none of the stored prefixes. With
 * the prefix com.a., com.a.X fails and org.Y passes; an empty prefix array matches everything.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

class PackagePrefixExcludeFilter implements ClassIdentityFilter {
  final String[] includePrefixes;

  PackagePrefixExcludeFilter(String[] includePrefixes) {
    this.includePrefixes = includePrefixes;
  }

  public boolean matches(ClassLoader cl, String className) {
    boolean include = true;
    for (int i = 0; i < includePrefixes.length; i++) {
      include &= !className.startsWith(includePrefixes[i]);
    }
    return include;
  }
}
