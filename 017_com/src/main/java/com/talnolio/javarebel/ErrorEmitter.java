/*
 * Callback that wraps a given method visitor in a CodeEmitter with the stored access, name and
 * descriptor, and has the owning RedefinedProxyClass write its superclass-changed error body into
 * it.
 */
package com.talnolio.javarebel;

class ErrorEmitter implements VisitorCallback {
  ErrorEmitter(RedefinedProxyClass o, int a, String s, String s2)  {
    owner = o;
    access = a;
    name = s;
    desc = s2;
  }
  final RedefinedProxyClass owner;

  final int access; final String name; final String desc;

  public void accept(MethodVisitor mv) {
    CodeEmitter emitter = new CodeEmitter(mv, access, name, desc);
    RedefinedProxyClass.emitSuperChangedErrorFor(owner, emitter);
  }
}
