/*
 * Wraps the next visitor in modifier fixing with its flag set true.
 */
package com.talnolio.javarebel;

final class MemberAccessProcessorFactory implements ClassVisitorBuilder {

  public ClassVisitor build(ClassVisitor next) {
    return new ModifierFixingClassAdapter(next, true);
  }
}
