/*
 * Decides on each visitMethod call whether to wrap the downstream method visitor in a
 * LoadingMethodAdapter given the method's name and descriptor. The RebelSettings.wrapMethods flag
 * is read every time, so a change affects only methods visited after it.
 */
package com.talnolio.javarebel;

/**
 * ClassVisitor that wraps every method visitor in a LoadingMethodAdapter when enabled.
 */
public final class MethodWrappingVisitor extends ClassAdapter implements Opcodes {

  public MethodWrappingVisitor(ClassVisitor cv){
    super(cv);
  }

  public MethodVisitor visitMethod(int access, final String name, String desc, final String signature, final String[] exceptions) {

    if (!RebelSettings.wrapMethods) return super.visitMethod(access, name, desc, signature, exceptions);
    
    final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    return new LoadingMethodAdapter(mv, name, desc);
  }
}
