/*
 * Rewrites ThreadGroupContext the same way as the AppContext rewrite. Constructors get
 * ThreadGroupContextConstructorAdapter, and visitEnd appends a method whose body calls
 * this.clearBeanInfoCache() and returns.
 */
package com.talnolio.javarebel;

public class ThreadGroupContextClassVisitor extends ClassAdapter implements Opcodes {
  public ThreadGroupContextClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("<init>")) {
      mv = new ThreadGroupContextConstructorAdapter(this, mv);
    }

    return mv;
  }

  @Override
  public void visitEnd() {
    // The method is built before super.visitEnd is forwarded, since no member can be visited once
    // the class end has been passed on. Its single local slot holds this.
    MethodVisitor mv = ReloadHookEmitter.newClearCacheMethod(cv);
    mv.visitCode();

    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/beans/ThreadGroupContext", "clearBeanInfoCache", "()V", false);

    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(2, 1);
    mv.visitEnd();

    super.visitEnd();
  }
}
