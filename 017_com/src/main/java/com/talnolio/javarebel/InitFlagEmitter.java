/*
 * First guard callback of createInit. With redefinition allowed, a non-null accessor jumps to the
 * shared label, and a null one is popped before the original initializer runs.
 */
package com.talnolio.javarebel;

class InitFlagEmitter
implements VisitorCallback {
  final Label label;
  final BasicMethodProxy parent;
  
  InitFlagEmitter(BasicMethodProxy parent, Label label) {
    this.parent = parent;
    this.label = label;
  }
  
  public void accept(MethodVisitor mv) {
    this.parent.owner.emitCheckAccessor(mv);
    if (JvmCapabilities.isRedefinitionAllowed()) {
      mv.visitInsn(89);
      mv.visitJumpInsn(199, this.label);
      mv.visitInsn(87);
    }
  }
}
