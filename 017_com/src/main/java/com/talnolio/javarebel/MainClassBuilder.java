/*
 * Builder that wraps the given class visitor in a MainClassVisitor and returns the wrapper.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.MainClassVisitor;

final class MainClassBuilder implements ClassVisitorBuilder {

  public ClassVisitor build(ClassVisitor in) {
    ClassVisitor out = new MainClassVisitor(in);
    return out;
  }

}
