/*
 * Common type for replacement call sites, each writing its instructions into the given
 * MethodVisitor.
 */
package com.talnolio.javarebel;

public interface InvokeSite {

  void emit(MethodVisitor mv);

}
