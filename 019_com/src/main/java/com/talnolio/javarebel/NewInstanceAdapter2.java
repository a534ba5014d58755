/*
 * Replaces calls to ConstructorAccessor.newInstance with code from
 * ReflectionAccessEmitter.emitConstructorNewInstance. Other calls pass through unchanged.
 */
package com.talnolio.javarebel;

class NewInstanceAdapter2 extends InstructionHookAdapter {
  final NewInstanceClass outer;

  NewInstanceAdapter2(NewInstanceClass outerClass, MethodVisitor mw) {
    super(mw);
    this.outer = outerClass;
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // Only the name and owner are compared. The original call is not emitted, and local 0 is
    // pushed above its arguments.
    if (name.equals("newInstance") && owner.equals("sun/reflect/ConstructorAccessor")) {
      super.visitVarInsn(Opcodes.ALOAD, 0); // the constructor object
      ReflectionAccessEmitter.emitConstructorNewInstance(this);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }
}
