/*
 * Wraps each constructor in ThreadGroupContextConstructorAdapter so that new instances register
 * themselves. At visitEnd it appends a clear-cache method from JrStubInvokers whose body calls
 * clearBeanInfoCache on this and returns.
 */
package com.talnolio.javarebel;

/**
 * Adds a cache clearing method that calls clearBeanInfoCache, and hooks the constructors.
 */
public class ThreadGroupContextCacheClearer extends ClassAdapter implements Opcodes {

  public ThreadGroupContextCacheClearer(ClassVisitor classBuilder) {
    super(classBuilder);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor result = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("<init>")) {
      result = new ThreadGroupContextConstructorAdapter(this, result);
    }
    return result;
  }

  @Override
  public void visitEnd() {
    MethodVisitor cv = JrStubInvokers.createClearCache(this.cv);

    cv.visitCode();

    cv.visitVarInsn(25, 0);
    cv.visitMethodInsn(182, "java/beans/ThreadGroupContext", "clearBeanInfoCache", "()V", false);
    cv.visitInsn(177);
    // Declares a max stack of 2 and one local slot, which holds this.
    cv.visitMaxs(2, 1);
    cv.visitEnd();

    super.visitEnd();
  }
}
