/*
 * Replaces each invoke call on the reflection package's MethodAccessor with a load of local 0 and
 * a ForwardFacadeCalls call. The original invoke instruction is not emitted, and other calls are
 * unchanged.
 */
package com.talnolio.javarebel;

class MethodAccessorInvokeRewriter extends ReturnOpcodeAdapter {

  final MethodClassAdapter owner;

  MethodAccessorInvokeRewriter(MethodClassAdapter owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    if (name.equals("invoke") && owner.equals(RebelFlags.getReflectionPackage() + "/MethodAccessor")) {
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // The (Object, Object[], Class) form gets the emitMethodInvoke18 variant; every other
      // descriptor gets emitMethodInvoke.
      if (desc.equals("(" + ClassSetHolder.OBJECT_DESC + "[" + ClassSetHolder.OBJECT_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.OBJECT_DESC + "")) {
        ForwardFacadeCalls.emitMethodInvoke18(this);
      } else {
        ForwardFacadeCalls.emitMethodInvoke(this);
      }
    } else {
      super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }

  }

}
