package com.talnolio.javarebel;

final class TransformerFactoryImpl implements TransformerFactory {
  @Override
  public ClassBuilder wrap(ClassBuilder cv) {
    // Each call returns a new EnterExitClassVisitor around the given builder.
    return new EnterExitClassVisitor(cv);
  }
}
