/*
 * A recorded field instruction that, on replay, is first offered to the recorder's attribute
 * rewriter. It is emitted unchanged when the rewriter declines or the recorder has no editor.
 */
package com.talnolio.javarebel;

/**
  * Rewrites field access with recorder
  */

class ReplayedMethodInsn extends FieldInsn {

  final InstructionRecorder recorder;

  ReplayedMethodInsn(InstructionRecorder recorder, int opcode, String owner, String name, String desc) {
    super(opcode, owner, name, desc);
    this.recorder = recorder;
  }

  @Override
  public void accept(MethodVisitor init) {
    if(recorder.methodInfo != null) {
      if(!recorder.methodInfo.getAttributes().rewriteInsn(init, opcode, owner, name, desc)) {
        init.visitFieldInsn(opcode, owner, name, desc);
      }
    } else {
      init.visitFieldInsn(opcode, owner, name, desc);
    }
  }
}
