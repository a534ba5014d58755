/*
 * Wraps each given class visitor in an EnterExitClassVisitor, adding nothing else.
 */
package com.talnolio.javarebel;

final class TransformerFactoryImpl implements TransformerFactory {
  @Override
  public ClassVisitor wrap(ClassVisitor cv) {
    return new EnterExitClassVisitor(cv);
  }
}
