/*
 * Builds a ClassDescriptionVisitor in front of the given head visitor.
 */
package com.talnolio.javarebel;

class ClassDescriptionVisitorFactory implements ClassVisitorBuilder {

  @Override
  public ClassVisitor build(ClassVisitor head) {
    return new ClassDescriptionVisitor(head);
  }

}
