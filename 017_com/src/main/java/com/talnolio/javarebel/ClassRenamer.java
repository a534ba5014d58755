/*
 * Wraps the next visitor in a ReflectionAwareAdapter that carries the target name in slash form,
 * as used by loadRenamedClass.
 */
package com.talnolio.javarebel;

class ClassRenamer implements ClassVisitorBuilder {

  final String className;
  final ClassCatalog runtime;

  ClassRenamer(ClassCatalog runtime, String className) {
    this.runtime = runtime;
    this.className = className;
  }

  public ClassVisitor build(ClassVisitor next) {
    return new ReflectionAwareAdapter(next, runtime, className.replace('.', '/'));
  }
}
