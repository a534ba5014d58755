/*
 * Pass-through adapter whose strategy name labels the transform timer.
 */
package com.talnolio.javarebel;

class NamedVisitor extends ClassAdapter {

  final String strategyName;

  public NamedVisitor(ClassVisitor cv, String name) {
    super(cv);
    this.strategyName = name;
  }

}
