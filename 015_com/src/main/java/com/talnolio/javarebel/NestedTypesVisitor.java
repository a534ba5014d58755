/*
 * Handles InnerClasses entries. It loads the outer class when an entry describes this class
 * itself, and loads each member class whose name starts with this class's name plus '$'. The
 * visited set, shared with loadNestedTypes, lets each name be loaded at most once.
 */
package com.talnolio.javarebel;

import java.util.Set;

class NestedTypesVisitor extends ClassAdapter {

  final String className;
  final Set visitedTypes;
  final ClassLoader loader;
  final String typePrefix;

  NestedTypesVisitor(ClassVisitor cv, String className, Set visitedTypes, ClassLoader loader, String typePrefix) {
    super(cv);
    this.className = className;
    this.visitedTypes = visitedTypes;
    this.loader = loader;
    this.typePrefix = typePrefix;
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    if (outerName != null && className.equals(name) && className.startsWith(outerName)
        && visitedTypes.add(outerName)) {
      ClassLoadUtil.loadClass(loader, outerName.replace('/', '.'));
    }
    if (name != null && name.startsWith(typePrefix) && !visitedTypes.contains(name)
        && !NameUtil.isIgnoredName(name) && !NameUtil.isExcludedName(name)) {
      visitedTypes.add(name);
      ClassLoadUtil.loadClass(loader, name.replace('/', '.'));
    }
  }
}
