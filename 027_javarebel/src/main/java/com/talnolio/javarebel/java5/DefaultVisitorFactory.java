/*
 * Wraps each writer in a new DefaultClassAdapter; AgentInstall shares one instance across most map
 * entries.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.DefaultClassAdapter;

final class DefaultVisitorFactory implements VisitorFactory {
  
  public final ClassVisitor newVisitor(ClassWriter writer) {
    return new DefaultClassAdapter(writer);
  }
  
}
