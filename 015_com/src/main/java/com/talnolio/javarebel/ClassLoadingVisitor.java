/*
 * Loads each class named in a class file's inner-class entries through the given loader, without
 * initializing it and ignoring any failure, so later snapshots of loaded classes include them.
 */
package com.talnolio.javarebel;

class ClassLoadingVisitor extends ApiClassVisitor {
  final ClassLoader loader;

  ClassLoadingVisitor(ClassVisitor writer, ClassLoader loader) {
    super(writer);
    this.loader = loader;
  }

  @Override
  public void visitInnerClass(String className, String outerName, String innerName, int access) {
    try {
      Class.forName(className.replace('/', '.'), false, loader);
    } catch (Throwable ignored) {
    }

  }

}
