package com.talnolio.javarebel;

public final class ProxyClassAdapter extends ClassAdapterBase implements Instrumentable
{
  public ProxyClassAdapter(ClassVisitor cv)
  {
    super(cv);
  }

  /**
   * Only methods named getProxyClass are wrapped, whatever their descriptor.
   */
  public final CodeEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    if (name.equals("getProxyClass"))
    {
      CodeEmitter mv = super.visitMethod(access, name, desc, signature, exceptions);
      return new ProxyClassMethodAdapter(mv, name, desc);
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
