/*
 * Before each method is passed on, sets forwardingEnabled false for methods named toString or
 * equals and true for every other method. alwaysForward returns true.
 */
package com.talnolio.javarebel;

public class ObjectMethodsClassAdapter extends MemberTrackingVisitor {
  public ObjectMethodsClassAdapter(String className, ClassVisitor writer, TypeCache typeCache) {
    super(className, writer, typeCache);
  }
  
  @Override
  public boolean alwaysForward() { return true; }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The flag is written before super.visitMethod, so it already holds the current method's value
    // during that call.
    forwardingEnabled = !name.equals("toString") && !name.equals("equals");
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
