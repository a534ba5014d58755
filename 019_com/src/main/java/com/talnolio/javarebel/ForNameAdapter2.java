/*
 * Replaces each call to Class.forName0 in the visited method with the code from
 * ClassMethodEmitter.emitForName. Other calls pass through.
 */
package com.talnolio.javarebel;

class ForNameAdapter2 extends InstructionHookAdapter {
  final ReflectionClass outer;

  ForNameAdapter2(ReflectionClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // Neither the opcode nor the descriptor is checked, so every forName0 overload matches.
    if (owner.equals("java/lang/Class") && name.equals("forName0")) {
      ClassMethodEmitter.emitForName(mv);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }
}
