/*
 * Wraps the next visitor in a modifier-fixing adapter whose flag is true.
 */
package com.talnolio.javarebel;

final class ReflectionFactoryProcessorFactory implements ClassVisitorBuilder {

  public ClassVisitor build(ClassVisitor next) {
    return new ModifierFixingClassAdapter(next, true);
  }
}
