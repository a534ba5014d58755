package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.MainClassVisitor;

final class MainClassBuilder implements ClassBuilder {

  /**
   * Each call wraps the input in a new MainClassVisitor.
   */
  public ClassVisitorInput build(ClassVisitorInput in) {
    ClassVisitorInput out = new MainClassVisitor(in);
    return out;
  }

}
