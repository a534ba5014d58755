/*
 * Marks a class as sealed by setting the shared one-element array when a permitted subclass is
 * visited.
 */
package com.talnolio.javarebel;

class SealedCheckAdapter extends ApiClassVisitor {

  final boolean[] sealed;

  SealedCheckAdapter(ClassVisitor cv, boolean[] sealed) {
    super(cv);
    this.sealed = sealed;
  }

  @Override
  public void visitPermittedSubclass(String descriptor) {
    sealed[0] = true;
  }
}
