/*
 * Defines one hook that wraps a ClassVisitor and returns the visitor to use.
 */
package com.talnolio.javarebel;

public interface ClassVisitorFactory {
  ClassVisitor createVisitor(ClassVisitor cv);
}
