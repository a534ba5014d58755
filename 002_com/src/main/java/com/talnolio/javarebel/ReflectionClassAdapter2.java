/*
 * Adds nothing to the base and applies its public-method rewriting unchanged.
 */
package com.talnolio.javarebel;

public class ReflectionClassAdapter2 extends ReflectionAccessClassAdapter {

  public ReflectionClassAdapter2(String name, ClassVisitor cv, TypeCache tc) {
    super(name, cv, tc);
  }

}
