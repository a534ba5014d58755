/*
 * Transformer factory whose wrap puts a ClassBundleVisitor around the given visitor.
 */
package com.talnolio.javarebel;

final class ListBundleProcessor implements TransformerFactory {

  public ClassVisitor wrap(ClassVisitor parent) {
    return new ClassBundleVisitor(parent);
  }

}
