/*
 * Matches names equal to package-info or ending in .package-info, for any loader; a null name
 * throws.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

class PackageInfoFilter implements ClassIdentityFilter {
      @Override
      public boolean matches(ClassLoader classLoader, String className) {
        return "package-info".equals(className) || className.endsWith(".package-info");
      }
}
