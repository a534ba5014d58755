/*
 * Force-loads, through the given loader, types tied to one class by its InnerClasses entries. A
 * visited set shared with the caller ensures each name loads once.
 */
package com.talnolio.javarebel;

import java.util.Set;

class NestedTypeAdapter extends ApiClassVisitor {

  final String className;
  final Set visited;
  final ClassLoader loader;
  final String nestedPrefix;

  NestedTypeAdapter(ClassVisitor cv, String className, Set excludes, ClassLoader loader, String nestedPrefix) {
    super(cv);
    this.className = className;
    this.visited = excludes;
    this.loader = loader;
    this.nestedPrefix = nestedPrefix;
  }

  @Override
  public void visitInnerClass(String index, String outerName, String name, int access) {
    // For class a/B$C, its own entry with outerName a/B loads a.B, while entries starting with
    // a/B$C$ load those nested types.
    if (outerName != null && className.equals(index) && className.startsWith(outerName)) {
      // is-java-inner-type?

      if (visited.add(outerName)) {
        ClassLoadHelper.forceLoad(loader, outerName.replace('/', '.'));
      }
    }
    if (index != null && index.startsWith(nestedPrefix)) {
      // is-java-inner-type?

      if (visited.contains(index) || ClassNameUtils.isIgnored(index) || TypeExclusions.isExcluded(index)) {
        return;
      }

      visited.add(index);
      ClassLoadHelper.forceLoad(loader, index.replace('/', '.'));
    }
  }
}
