/*
 * Wraps each non-null method visitor from the delegate in a ConditionalMethodVisitor, so every
 * method's jump instructions pass through its buffering; a null visitor stays null.
 */
package com.talnolio.javarebel;

public class ClassVisitorWrapper extends ClassAdapter implements Opcodes {
  public ClassVisitorWrapper(ClassVisitor cv)
  {
    super(cv); 
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor parent = super.visitMethod(access, name, desc, signature, exceptions); 
    if (parent == null) return null; 
    return new ConditionalMethodVisitor(parent);
  }
}
