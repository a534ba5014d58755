/*
 * Wraps each writer in RebelClassAdapter2, the same adapter the oc4j10 integration jar uses.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.RebelClassAdapter2;

final class OraclePolicyVisitorFactory implements VisitorFactory {

  public final ClassVisitor newVisitor(ClassWriter writer) {
    return new RebelClassAdapter2(writer);
  }  
}
