/*
 * First guard callback of createMethod. When redefinition is allowed and the stored access lacks
 * ACC_ABSTRACT (0x400), a non-null accessor jumps to the shared label and a null one is popped.
 */
package com.talnolio.javarebel;

class ThisInitMarker
implements VisitorCallback {
  final int access;
  final Label label;
  final BasicMethodProxy parent;
  
  ThisInitMarker(BasicMethodProxy parent, int access, Label label) {
    this.parent = parent;
    this.access = access;
    this.label = label;
  }
  
  public void accept(MethodVisitor mv) {
    this.parent.owner.emitCheckAccessor(mv);
    if ((JvmCapabilities.isRedefinitionAllowed()) && (
      (this.access & 0x400) == 0)) {
      mv.visitInsn(89);
      mv.visitJumpInsn(199, this.label);
      mv.visitInsn(87);
    }
  }
}
