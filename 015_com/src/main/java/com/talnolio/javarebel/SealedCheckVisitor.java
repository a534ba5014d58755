/*
 * Sets the first element of the shared flag array when the class declares any permitted subclass,
 * that is, when it is sealed.
 */
package com.talnolio.javarebel;

class SealedCheckVisitor extends ClassAdapter {

  final boolean sealedFlag[];

  SealedCheckVisitor(ClassVisitor cv, boolean[] sealedFlag) {
    super(cv);
    this.sealedFlag = sealedFlag;
  }

  @Override
  public void visitPermittedSubclass(String permittedSubclass) {
    sealedFlag[0] = true;
  }
}
