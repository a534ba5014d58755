/*
 * Supplies, as a VisitorCallback, the body for a method made by MethodEmitter.createMethod. It
 * emits the instrumenter's super invocation and then the package hook. When the stored access has
 * the abstract bit, it ends with code that throws AbstractMethodError naming the method.
 */
package com.talnolio.javarebel;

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
  public void accept(MethodVisitor wr) {
    owner.instrumenter.emitSuperInvocation(wr, access, name, desc);
    MethodEmitter.emitPackageHookFor(owner, wr, access, localIndex, name, desc);
    if ((access & 0x400) != 0) { // ACC_ABSTRACT
      CodeEmitter emitter = new CodeEmitter(wr, localIndex, name, desc);
      // The error class is read once, from the component type of an empty AbstractMethodError
      // array, and is then kept in the static field below.
      emitter.newInstance(TypeDescriptor.getType(abstractMethodErrorClass != null ? abstractMethodErrorClass : (abstractMethodErrorClass = new AbstractMethodError[0].getClass().getComponentType())));
      emitter.dup();
      // The message is the internal name, a dot, then the name and the descriptor: owner a/B,
      // method m and descriptor (I)V give a/B.m(I)V.
      emitter.push(new StringBuffer().append(owner.instrumenter.internalName).append('.').append(name).append(desc).toString());
      emitter.invokeConstructor(TypeDescriptor.getType(abstractMethodErrorClass != null ? abstractMethodErrorClass : (abstractMethodErrorClass = new AbstractMethodError[0].getClass().getComponentType())), MethodDescriptor.getMethod("void <init>(String)"));
      emitter.throwException();
    }
  }

  static Class abstractMethodErrorClass;
}
