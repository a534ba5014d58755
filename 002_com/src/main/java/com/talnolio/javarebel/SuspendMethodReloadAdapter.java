package com.talnolio.javarebel;

/**
 * MethodReloadAdapter2 for Kotlin suspend functions (last parameter a Continuation, Object
 * return). A suspended call resumes by calling the method again with its own continuation object,
 * an instance of a class nested in the declaring class, whose state only this version's body
 * understands: such a call runs the original body. Only a first call is forwarded.
 */
public class SuspendMethodReloadAdapter extends MethodReloadAdapter2 {

  public SuspendMethodReloadAdapter(MethodVisitor next, ClassDescriptor4 owner, int index, int access, String name, String desc) {
    super(next, owner, index, access, name, desc);
  }

  @Override
  protected void emitSkipCheck(MethodVisitor mv, Label body) {
    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(desc);
    int slot = AccessFlags.isStatic(access) ? 0 : 1;
    for (int i = 0; i < args.length - 1; i++) {
      slot += args[i].getSize();
    }
    mv.visitVarInsn(Opcodes.ALOAD, slot);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, "getClass", "()" + ClassSetHolder.CLASS_DESC, false);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.CLASS_NAME, "getName", "()Ljava/lang/String;", false);
    mv.visitLdcInsn(owner.getClassName().replace('/', '.') + "$");
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z", false);
    mv.visitJumpInsn(Opcodes.IFNE, body);
  }
}
