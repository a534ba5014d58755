/*
 * Emits the original call through the instrumenter's emitInvocation with the stored opcode, name
 * and descriptor. When needsCast is set, it follows the call with emitFieldsInitWithLocal on local
 * slot index + 1.
 */
package com.talnolio.javarebel;

class InvokeEmitter2
implements VisitorCallback {
  final int opcode;
  final String name;
  final String descriptor;
  final boolean needsCast;
  final int index;
  final MethodEmitter owner;
  
  InvokeEmitter2(MethodEmitter owner, int opcode, 
    String name, String descriptor, boolean needsCast, int index) {
    this.owner = owner;
    this.opcode = opcode;
    this.name = name;
    this.descriptor = descriptor;
    this.needsCast = needsCast;
    this.index = index;
  }
  
  public void accept(MethodVisitor mv) {
    this.owner.instrumenter.emitInvocation(new CodeEmitter(mv, this.opcode, this.name, this.descriptor), this.opcode, this.name, this.descriptor);
    if (this.needsCast) {
      this.owner.instrumenter.emitLabelJump(mv, 65532);
      BytecodeHelper2.emitFieldsInitWithLocal(mv, this.owner.instrumenter.internalName, this.index + 1);
    }
  }
}
