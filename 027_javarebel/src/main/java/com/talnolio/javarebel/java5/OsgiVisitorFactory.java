/*
 * Wraps each writer in a RebelClassGenerator for the single classloader name that AgentInstall
 * maps to it.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.RebelClassGenerator;

final class OsgiVisitorFactory implements VisitorFactory {

  public final ClassVisitor newVisitor(ClassWriter writer) {
    return new RebelClassGenerator(writer);
  }
}
