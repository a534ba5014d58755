/*
 * Feeds RebelClassAdapter2 into the Oc4j9VisitorFactory path, the same adapter AgentInstall
 * applies to that loader at run time.
 */
package com.talnolio.javarebel.oc4j10;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.RebelClassAdapter2;
import com.talnolio.javarebel.oc4j9.Oc4j9VisitorFactory;

final class Oc4j10VisitorFactory implements Oc4j9VisitorFactory {
  
  public final ClassVisitor newVisitor(ClassWriter writer) {
    return new RebelClassAdapter2(writer);
  }  
  
}
