/*
 * Carries a ClassCatalog through bytecode transformation, passing on its name and loader, and
 * keeps the ClassFileEntry built in onClassChange for processReloadableClass to read afterwards.
 */
package com.talnolio.javarebel;

final class ClassProcessingContext implements ClassReloadHandler {

  ClassFileEntry classInfo;

  final ClassCatalog runtime;

  ClassProcessingContext(ClassCatalog runtime) {
    this.runtime = runtime;
  }

  public String getName() {
    return runtime.getName();
  }

  public ClassLoader getClassLoader() {
    return runtime.getClassLoader();
  }

  public void onClassChange(
    ClassDescriptor3 previousVersion,
    ClassDescriptor3 newVersion,
    boolean firstVersion) {
    this.classInfo = new ClassFileEntry(this, newVersion, previousVersion, firstVersion);
  }
}
