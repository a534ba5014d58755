/*
 * Handles names containing "$$CA$": locate splits one into the part before the marker, an internal
 * name and a numeric index, and checks either the module prefix or the plain resource. loadClass
 * then has CastHelper define the class from those pieces.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import org.zeroturnaround.javarebel.Resource;

class EnhancedClassLocator implements ClassLocator {
  private final String className;
  private final String internalName;
  private final int index;

  public EnhancedClassLocator(String enhancedClassName, String internalName, int index) {
    this.className = enhancedClassName;
    this.internalName = internalName;
    this.index = index;
  }

  @Override
  public String getName() {
    return className.substring(0, className.indexOf("$$CA$"));
  }

  @Override
  public Resource getResource() {
    return null;
  }

  @Override
  public Class<?> loadClass(ClassLoaderRegistration reg) throws ClassNotFoundException {
    ClassLoader cl = reg.getClassLoader();

    return CastHelper.defineCastClass(className, internalName.replace('.', '/'), index, cl);
  }

  static EnhancedClassLocator locate(ClassLoaderRegistration reg, String className) {
    int ind = className.indexOf("$$CA$");
    if (ind != -1) {
      String name = className.substring(0, ind);
      String internalName = className;
      // For a.B$$CA$x$3, n finds the '$' before 3, so index is 3 and internalName is a.B$$CA$x;
      // with no later '$', index stays 0 and internalName is the whole name; a non-numeric suffix
      // makes parseInt throw NumberFormatException, which is not caught.
      int first = ind + "$$CA$".length();
      int n = className.indexOf('$', first);
      int index = 0;
      if (n != -1) {
        index = Integer.parseInt(className.substring(n + 1));
        internalName = className.substring(0, n);
      }

      if (!internalName.endsWith("$$CA$")) {
        internalName = internalName.replace("$$CA$", "$$M$");

        if (!matchesMarker(reg.getClassLoader(), internalName)) {
          return null;
        }
      } else {
        internalName = name;

        try {
          reg.lookupResource(name);
        } catch (StacklessRuntimeException e) {
          return null;
        }
      }

      return new EnhancedClassLocator(className, internalName, index);
    }

    return null;
  }

  /**
   * A loader without a module group fails, and a name without "$$M$" passes.
   */
  private static boolean matchesMarker(ClassLoader cl, String className) {
    ReloadModuleGroup module = ReloadSupport.forLoader(cl);
    if (module == null) {
      return false;
    }

    int ind = className.indexOf("$$M$");
    if (ind != -1) {
      return className.substring(ind).startsWith(module.getPrefix());
    }

    return true;
  }

}
