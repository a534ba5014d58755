/*
 * Transformer factory whose wrap puts a NewBundleClassVisitor around the given visitor.
 */
package com.talnolio.javarebel;

final class BundleControlProcessor implements TransformerFactory {

  public ClassVisitor wrap(ClassVisitor parent) {
    return new NewBundleClassVisitor(parent);
  }

}
