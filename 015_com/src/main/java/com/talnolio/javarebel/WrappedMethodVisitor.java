/*
 * Adds nothing to `FilteringMethodVisitor`; it only gives that class a public, instantiable form.
 */
package com.talnolio.javarebel;

public class WrappedMethodVisitor extends FilteringMethodVisitor {

  public WrappedMethodVisitor(MethodVisitor mv, ReloadableClassEditor methodInfo) {
    super(mv, methodInfo);
  }


}
