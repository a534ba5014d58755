/*
 * Puts a ReflectionAccessClassVisitor in front of the next visitor.
 */
package com.talnolio.javarebel;

final class AccessibleObjectProcessorFactory implements ClassVisitorBuilder {

  public ClassVisitor build(ClassVisitor next) {
    return new ReflectionAccessClassVisitor(next);
  }
}
