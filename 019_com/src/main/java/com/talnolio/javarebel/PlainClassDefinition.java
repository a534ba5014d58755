/*
 * Serves as the base of the class rewriters here: an InstrumentingClassRewriter with jniFallback
 * set to false.
 */
package com.talnolio.javarebel;

public class PlainClassDefinition extends InstrumentingClassRewriter {

  public PlainClassDefinition(String desc, ClassVisitor cv, ClassLoader cl) {
    // The superclass takes the visitor first and the descriptor second.
    super(cv, desc, cl);
    jniFallback = false;
  }
}
