/*
 * Hook that writes instructions into a method visitor at method start or end.
 */
package com.talnolio.javarebel;

public interface VisitorCallback {
  public void accept(MethodVisitor visitor);
}
