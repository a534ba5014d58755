/*
 * Wraps each writer in a new adapter for the one classloader name that AgentInstall maps to this
 * factory.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.JBossClassAdapter;

final class JBossVisitorFactory implements VisitorFactory {
  
  public final ClassVisitor newVisitor(ClassWriter writer) {
    return new JBossClassAdapter(writer);
  }
  
}
