/*
 * Hands the given class visitor chain to a new EnterExitClassVisitor and returns it.
 */
package com.talnolio.javarebel;

final class EnterExitClassVisitorFactory implements TransformerFactory {

  @Override
  public ClassVisitor wrap(ClassVisitor chain) {
    return new EnterExitClassVisitor(chain);
  }
}
