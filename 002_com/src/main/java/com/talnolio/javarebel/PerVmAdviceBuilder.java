/*
 * Builder that wraps the given class visitor in an EnterExitClassVisitor.
 */
package com.talnolio.javarebel;

class PerVmAdviceBuilder implements ClassVisitorBuilder {
  public ClassVisitor build(ClassVisitor cv) {
    return new EnterExitClassVisitor(cv);
  }
}
