/*
 * In getDeclaredConstructor and getConstructor, each call to Class.getDeclaredConstructorImpl or
 * getConstructorImpl is kept. The argument on top of the stack is first swapped for a descriptor
 * computed by ReflectionEmitter.
 */
package com.talnolio.javarebel;

class ConstructorLookupAdapter extends ReturnOpcodeAdapter {
  final ReflectionClassAdapter owner;
  
  ConstructorLookupAdapter(ReflectionClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    if (cl.equals(ClassSetHolder.CLASS_NAME) && (name.equals("getDeclaredConstructorImpl") || name.equals("getConstructorImpl"))) {
      // skip parameter value and replace it with class' true descriptor
      super.visitInsn(Opcodes.POP);
      // DUP copies the value that was beneath the dropped argument, so the emitter can consume the
      // copy while the original stays in place for the call.
      super.visitInsn(Opcodes.DUP);
      ReflectionEmitter.emitGetTrueConstructorDescriptor(this);
    }
    super.visitMethodInsn(opcode, cl, name, desc, itf);
  }

}
