/*
 * Base for the code-generation strategies chosen by ProxyClassTransformer.createMethodGenerator.
 * Subclasses emit stubs, wrapped methods, delegates, constructors and the static-initializer stub,
 * while reset is an empty hook and isAllowed accepts every entry.
 */
package com.talnolio.javarebel;

public abstract class MethodProxyStrategy
{
  final AbstractClassInstrumenter transformer;
  
  protected MethodProxyStrategy(AbstractClassInstrumenter transformer)
  {
    this.transformer = transformer;
  }
  
  void reset() {}
  
  boolean isAllowed(String entry, String signature)
  {
    return true;
  }
  
  abstract void emitStub(int access, String name, String descriptor);
  
  abstract MethodVisitor createMethod(int oldAccess, int newAccess, String name, String descriptor, String signature, String[] exceptions);
  
  abstract MethodVisitor delegateMethod(int access, String name, String descriptor, String signature, String[] exceptions);
  
  abstract MethodVisitor createInit(int access, String name, String descriptor, String signature, String[] exceptions);
  
  abstract void emitClinitStub();
  
  MethodVisitor wrapWithGuard(MethodVisitor mv, boolean redefinitionEnabled, VisitorCallback callback1, VisitorCallback callback2)
  {
    // With redefinition enabled, the visitor is first wrapped in FirstLabelDeferringAdapter.
    // ConditionalClassVisitor wraps it in both cases and receives the flag and the two callbacks.
    if (redefinitionEnabled) {
      mv = new FirstLabelDeferringAdapter(mv);
    }
    return new ConditionalClassVisitor(mv, redefinitionEnabled, callback1, callback2);
  }
}
