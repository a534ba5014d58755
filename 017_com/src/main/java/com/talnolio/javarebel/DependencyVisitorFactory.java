package com.talnolio.javarebel;

final class DependencyVisitorFactory implements ClassVisitorBuilder {
  final String className;
  final LoaderContext listener;

  DependencyVisitorFactory(String className, LoaderContext listener) {
    this.className = className;
    this.listener = listener;
  }

  public ClassVisitor build(ClassVisitor cv) {
    // Header names use slashes, e.g. "a.b.C" becomes "a/b/C", so this form is what
    // visit compares against.
    final String classNameInAsmFormat = className.replace('.', '/');
    return new DependencyClassAdapter(cv, classNameInAsmFormat, listener);
  }
}
