/*
 * Transformer factory whose wrap puts a ResourceBundleClassVisitor around the given visitor.
 */
package com.talnolio.javarebel;

final class ResourceBundleProcessor implements TransformerFactory {

  public ClassVisitor wrap(ClassVisitor parent) {
    return new ResourceBundleClassVisitor(parent);
  }

}
