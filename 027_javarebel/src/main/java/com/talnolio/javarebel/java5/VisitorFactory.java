/*
 * Builds one visitor per transformed class, writing into the given writer; AgentInstall picks the
 * implementation by class name.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassWriter;

interface VisitorFactory {
  ClassVisitor newVisitor(ClassWriter writer);
}
