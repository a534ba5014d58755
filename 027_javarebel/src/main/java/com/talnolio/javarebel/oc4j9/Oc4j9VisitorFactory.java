package com.talnolio.javarebel.oc4j9;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassWriter;

/**
 * Creates the visitor that rewrites the Oracle class loader class into the given writer.
 */
public interface Oc4j9VisitorFactory {
  ClassVisitor newVisitor(ClassWriter writer);
}
