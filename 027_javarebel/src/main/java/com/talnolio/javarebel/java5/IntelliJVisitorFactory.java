package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassEmitter;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.IntelliJClassAdapter;

/**
 * Used only for the UrlClassLoader key in AgentInstall.
 */
final class IntelliJVisitorFactory implements VisitorFactory {
  
  public final ClassEmitter newVisitor(ClassWriter writer) {
    return new IntelliJClassAdapter(writer);
  }
  
}
