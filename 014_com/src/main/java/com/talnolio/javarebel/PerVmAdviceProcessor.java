/*
 * Transformer factory whose wrap puts a PublicMethodInstrumenter around the given visitor.
 */
package com.talnolio.javarebel;

final class PerVmAdviceProcessor implements TransformerFactory {

  public ClassVisitor wrap(ClassVisitor parent) {
    return new PublicMethodInstrumenter(parent);
  }
}
