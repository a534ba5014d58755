/*
 * Rewrites a constructor reflection class so that the accessor's newInstance calls inside
 * newInstance and newInstanceWithCaller go through NewInstanceCallRewriter. While methods are
 * visited, it records the descriptor of acquireConstructorAccessor. At visitEnd, after every
 * method has been seen, it adds a synthetic _jr$getConstructorAccessor that returns the cached
 * constructorAccessor field, or acquires an accessor through that recorded descriptor when the
 * field is null.
 */
package com.talnolio.javarebel;

public class ConstructorAccessorClassAdapter extends ReflectionAccessClassAdapter {

  /**
   * Set only in visitMethod and read in visitEnd. This relies on every method being visited before
   * the class end.
   */
  private String acquireDescriptor;

  public ConstructorAccessorClassAdapter(String name, ClassVisitor cv, TypeCache tc) {
    super(name, cv, tc);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("newInstance") || name.equals("newInstanceWithCaller")) mv = new NewInstanceCallRewriter(this, mv);
    else if (name.equals("acquireConstructorAccessor")) acquireDescriptor = desc;
    return mv;
  }

  @Override
  public void visitEnd() {
    MethodVisitor me = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$getConstructorAccessor", "()" + ClassSetHolder.CONSTRUCTOR_ACCESSOR_DESC, null, null);
    Label acquire = new Label();
    me.visitCode();
    me.visitVarInsn(Opcodes.ALOAD, 0);
    me.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CONSTRUCTOR_NAME, "constructorAccessor", ClassSetHolder.CONSTRUCTOR_ACCESSOR_DESC);
    me.visitVarInsn(Opcodes.ASTORE, 1);
    me.visitVarInsn(Opcodes.ALOAD, 1);
    me.visitJumpInsn(Opcodes.IFNONNULL, acquire);
    me.visitVarInsn(Opcodes.ALOAD, 0);
    me.visitMethodInsn(Opcodes.INVOKESPECIAL, ClassSetHolder.CONSTRUCTOR_NAME, "acquireConstructorAccessor", acquireDescriptor, false);
    // A ()V acquire leaves nothing on the stack, so the field it filled is read again. Any other
    // descriptor leaves the accessor on the stack as its return value.
    if ("()V".equals(acquireDescriptor)) {
      me.visitVarInsn(Opcodes.ALOAD, 0);
      me.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CONSTRUCTOR_NAME, "constructorAccessor", ClassSetHolder.CONSTRUCTOR_ACCESSOR_DESC);
    }
    me.visitVarInsn(Opcodes.ASTORE, 1);
    me.visitLabel(acquire);
    me.visitFrame(Opcodes.F_NEW, 2, new Object[]{
            "java/lang/reflect/Constructor",
            ClassSetHolder.CONSTRUCTOR_ACCESSOR_NAME
    }, 0, new Object[0]);
    me.visitVarInsn(Opcodes.ALOAD, 1);
    me.visitInsn(Opcodes.ARETURN);
    me.visitMaxs(2, 1);
    me.visitEnd();
    super.visitEnd();
  }
}
