/*
 * An instruction captured now and written to a MethodVisitor later by emit.
 */
package com.talnolio.javarebel;

public interface DeferredInsn {

  public abstract void emit(MethodVisitor mw);

}
