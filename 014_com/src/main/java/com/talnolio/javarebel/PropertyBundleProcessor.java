/*
 * Transformer factory whose wrap puts a PropertiesBundleClassVisitor around the given visitor.
 */
package com.talnolio.javarebel;

final class PropertyBundleProcessor implements TransformerFactory {

  public ClassVisitor wrap(ClassVisitor parent) {
    return new PropertiesBundleClassVisitor(parent);
  }

}
