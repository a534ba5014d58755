/*
 * Second guard callback of createMethod: it places the label that ThisInitMarker jumps to and
 * emits BasicMethodProxy.emitMethodBody there.
 */
package com.talnolio.javarebel;

class DelegatingMethodEmitter
implements VisitorCallback {
  final int access;
  final String name;
  final Label label;
  final String[] exceptions;
  final BasicMethodProxy parent;
  final String desc;
  final String signature;
  
  DelegatingMethodEmitter(BasicMethodProxy parent, int access, String name, String desc, Label label, String signature, String[] exceptions) {
    this.parent = parent;
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.label = label;
    this.signature = signature;
    this.exceptions = exceptions;
  }
  
  public void accept(MethodVisitor mw) {
    CodeEmitter mv = new CodeEmitter(mw, this.access, this.name, this.desc);
    mw.visitLabel(this.label);
    // checkLatestCode is false because this path is entered only through IFNONNULL, so a second
    // null test would be redundant.
    this.parent.emitMethodBody(mv, this.access, this.name, this.desc, this.signature, this.exceptions, 
      false);
  }
}
