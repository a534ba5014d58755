/*
 * First guard callback of SelectorProxyStrategy.delegateMethod. After emitLabelJump and
 * emitCheckAccessor, with redefinition allowed, a non-null accessor jumps to the shared label and
 * a null one is popped.
 */
package com.talnolio.javarebel;

class SelectorGuardEmitter
implements VisitorCallback {
  final Label label;
  final SelectorProxyStrategy parent;
  
  SelectorGuardEmitter(SelectorProxyStrategy parent, Label label) {
    this.parent = parent;
    this.label = label;
  }
  
  public void accept(MethodVisitor mv) {
    this.parent.instrumenter.emitLabelJump(mv, 65532);
    this.parent.instrumenter.emitCheckAccessor(mv);
    if (JvmCapabilities.isRedefinitionAllowed()) {
      mv.visitInsn(89);
      mv.visitJumpInsn(199, this.label);
      mv.visitInsn(87);
    }
  }
}
