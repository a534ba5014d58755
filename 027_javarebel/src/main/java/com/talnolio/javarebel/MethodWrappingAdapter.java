/*
 * Class visitor pass that hands each method the next visitor returns to a
 * ReflectionMethodAdapter2, together with the method's name and descriptor.
 */
package com.talnolio.javarebel;

/**
 * Wraps every visited method with a ReflectionMethodAdapter2.
 */
public final class MethodWrappingAdapter extends ClassAdapter implements Opcodes
{
  public MethodWrappingAdapter(ClassVisitor cv)
  {
    super(cv);
  }

  public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor base = super.visitMethod(access, name, desc, signature, exceptions);
    return new ReflectionMethodAdapter2(base, name, desc);
  }
}
