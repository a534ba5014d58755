package com.talnolio.javarebel;

/**
 * Stub-body callback: it emits the super invocation and a possible package hook. For abstract
 * methods it then throws AbstractMethodError.
 */
class AbstractMethodStub implements VisitorCallback {

  // -----------------------------------------------------------------------
  // Constructor
  // -----------------------------------------------------------------------
  final int access;
  final String name;
  final String desc;
  final int localIndex;
  final MethodEmitter owner;

  AbstractMethodStub(MethodEmitter owner, int access, String name, String desc, int localIndex) {
    this.owner = owner;
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.localIndex = localIndex;
  }

  // -----------------------------------------------------------------------
  // Implementation of VisitorCallback
  // -----------------------------------------------------------------------
  public void accept(mP wr) {
    owner.instrumenter.emitSuperInvocation(wr, access, name, desc);
    MethodEmitter.emitPackageHookFor(owner, wr, access, localIndex, name, desc);
    // An abstract method has no body to run, so the stub throws instead of falling through.
    if ((access & 0x400) != 0) { // ACC_ABSTRACT
      mV emitter = new mV(wr, localIndex, name, desc);
      // The AbstractMethodError class is looked up once and cached in the static field.
      emitter.f(mS.a(abstractMethodErrorClass != null ? abstractMethodErrorClass : (abstractMethodErrorClass = new AbstractMethodError[0].getClass().getComponentType())));
      emitter.h();
      // The message is internalName + '.' + name + desc. For example, "a/B", "m" and "()V" give
      // "a/B.m()V".
      emitter.a(new StringBuffer().append(owner.instrumenter.internalName).append('.').append(name).append(desc).toString());
      emitter.b(mS.a(abstractMethodErrorClass != null ? abstractMethodErrorClass : (abstractMethodErrorClass = new AbstractMethodError[0].getClass().getComponentType())), mX.a("void <init>(String)"));
      emitter.p();
    }
  }

  static Class abstractMethodErrorClass;
}
