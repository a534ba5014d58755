/*
 * Stores one method's header and, when accept is called, marks the stored label in the given
 * visitor and has the ReloadableClassAdapter emit the invocation through a new CodeEmitter.
 */
package com.talnolio.javarebel;

class InvokeEmitter implements MethodConsumer {

  private final int access;
  private final String name;
  private final String desc;
  private final Label label;
  private final String signature;
  private final String[] exceptions;
  private final ReloadableClassAdapter adapter;

  InvokeEmitter(ReloadableClassAdapter adapter, int acc, String name, String desc, Label lab, String sig, String[] exc) {
    this.adapter = adapter;
    this.access = acc;
    this.name = name;
    this.desc = desc;
    this.label = lab;
    this.signature = sig;
    this.exceptions = exc;
  }

  public void accept(MethodVisitor delegate) {
    CodeEmitter writer = new CodeEmitter(delegate, access, name, desc);
    delegate.visitLabel(label);
    // The trailing false is the same for every use of this class.
    adapter.emitInvocation(writer, access, name, desc, signature, exceptions, false);
  }

}
