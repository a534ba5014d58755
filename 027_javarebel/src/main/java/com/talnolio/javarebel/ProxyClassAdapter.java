/*
 * Class visitor pass that routes methods named getProxyClass, whatever their descriptor, through a
 * ProxyClassMethodAdapter; every other method passes through unchanged.
 */
package com.talnolio.javarebel;

public final class ProxyClassAdapter extends ClassAdapter implements Opcodes
{
  public ProxyClassAdapter(ClassVisitor cv)
  {
    super(cv);
  }

  public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    if (name.equals("getProxyClass"))
    {
      MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
      return new ProxyClassMethodAdapter(mv, name, desc);
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
