/*
 * Method generator for RedefinedProxyClass that permits a name and descriptor only when the
 * owner's class info holds a virtual method for them, and delegates with the flag set to true.
 */
package com.talnolio.javarebel;

public class RedefinedProxyVisitor extends MethodEmitter {
  protected RedefinedProxyVisitor(RedefinedProxyClass cgen) {
    super(cgen);
    owner = cgen;
  }

  final RedefinedProxyClass owner;

  MethodVisitor delegateMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return super.newMethodWithFlag(access, name, desc, signature, exceptions, true);
  }

  public boolean isAllowed(String name, String desc) {
    return RedefinedProxyClass.getClassInfo(owner).getVirtualMethod(name, desc) != null;
  }

}
