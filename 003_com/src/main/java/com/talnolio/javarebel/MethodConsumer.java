package com.talnolio.javarebel;

public interface MethodConsumer {
  public void accept(MethodVisitor e);
}
