/*
 * Second guard callback of createInit. At the label that InitFlagEmitter jumps to when the
 * accessor is non-null, it calls the accessor's __rebel_clinit and returns.
 */
package com.talnolio.javarebel;

class ClinitCallEmitter
implements VisitorCallback {
  final int access;
  final String name;
  final String desc;
  final Label label;
  final BasicMethodProxy parent;
  
  ClinitCallEmitter(BasicMethodProxy parent, int access, String name, String desc, Label label) {
    this.parent = parent;
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.label = label;
  }
  
  public void accept(MethodVisitor mw) {
    this.parent.owner.emitLabelJump(mw, 65531);
    CodeEmitter mv = new CodeEmitter(mw, this.access, this.name, this.desc);
    mw.visitLabel(this.label);
    mv.visitMethodInsn(185, this.parent.owner.accessorName, "__rebel_clinit", "()V", true);
    mv.returnValue();
  }
}
