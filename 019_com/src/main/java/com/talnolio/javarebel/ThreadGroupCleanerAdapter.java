/*
 * Rewrites ThreadGroupContext with ASM in the same way as the AppContext adapter: each constructor
 * registers the new instance for cache clearing, and an appended method calls clearBeanInfoCache
 * on this.
 */
package com.talnolio.javarebel;

public class ThreadGroupCleanerAdapter extends ClassAdapter implements Opcodes {
  public ThreadGroupCleanerAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor m = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("<init>")) {
      m = new ThreadGroupInitAdapter(this, m);
    }
    return m;
  }

  @Override
  public void visitEnd() {
    // adds a method that calls clearBeanInfoCache on this context
    MethodVisitor mv = JrMethodCalls.newClearCacheMethod(cv);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/beans/ThreadGroupContext", "clearBeanInfoCache", "()V");
    mv.visitInsn(Opcodes.RETURN);
    // A stack size of 2 covers the single this reference pushed; the one local slot is this.
    mv.visitMaxs(2, 1);
    mv.visitEnd();
    super.visitEnd();
  }

}
