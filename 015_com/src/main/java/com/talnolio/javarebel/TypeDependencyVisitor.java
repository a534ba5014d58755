/*
 * Remaps type references through the given remapper and wraps each method visitor in a
 * DependencyMethodVisitor, which sets instruction owners on the DependencyRemapper held here.
 */
package com.talnolio.javarebel;

class TypeDependencyVisitor extends RemappingClassAdapter {

  final DependencyRemapper remapper;
  final String className;

  TypeDependencyVisitor(ClassVisitor cv, NameRemapper ra, DependencyRemapper remapper, String className) {
    super(cv, ra);
    this.remapper = remapper;
    this.className = className;
  }

  @Override
  protected MethodVisitor createMethodVisitor(MethodVisitor mv) {
    return new DependencyMethodVisitor(this, api, mv, super.remapper);
  }

}
