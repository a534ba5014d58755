/*
 * In getMethodSet, captures two results into fresh locals as they are produced, leaving each
 * result on the stack through DUP. These are the array from allocateAndFillArray, cast to
 * Method[], and the int from getVirtualMethodCountImpl. After getVirtualMethodsImpl, both are
 * passed to emitFixBridgeMethods. This requires both earlier calls to appear before
 * getVirtualMethodsImpl in the bytecode.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;

class MethodSetAdapter extends LocalVariablesEmitter {
  final ReflectionClassAdapter owner;
  
  /**
   * -1 means not yet allocated; the fix-up after getVirtualMethodsImpl is emitted only when both
   * indexes have been set.
   */
  int allocIndex = -1;
  int countIndex = -1;

  MethodSetAdapter(ReflectionClassAdapter owner, int api, int access, String desc, MethodVisitor mw) {
    super(api, access, desc, mw);
    this.owner = owner;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String cl, String name, String desc, boolean itf)  {
    super.visitMethodInsn(opcode, cl, name, desc, itf);
    if (name.equals("allocateAndFillArray")) {
      super.visitInsn(Opcodes.DUP);
      TypeDescriptor arrayType = TypeDescriptor.getType(Method[].class);
      allocIndex = newLocal(arrayType);
      // The cast goes only on the stored copy; the DUPed value left for the method keeps its
      // original static type.
      mv.visitTypeInsn(Opcodes.CHECKCAST, arrayType.getInternalName());
      mv.visitVarInsn(Opcodes.ASTORE, allocIndex);
    } else if (name.equals("getVirtualMethodCountImpl")) {
      super.visitInsn(Opcodes.DUP);
      countIndex = newLocal(TypeDescriptor.getType(Integer.TYPE));
      mv.visitVarInsn(Opcodes.ISTORE, countIndex);
    } else if (name.equals("getVirtualMethodsImpl") && allocIndex != -1 && countIndex != -1) {
      mv.visitVarInsn(Opcodes.ALOAD, allocIndex);
      mv.visitVarInsn(Opcodes.ILOAD, countIndex);
      MemberFilterForwarding.emitFixBridgeMethods(mv);
    }
  }
}
