package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassEmitter;
import com.talnolio.javarebel.ClassWriter;

/**
 * Returns a new visitor for each class; the visitor writes its output into the given writer.
 */
interface VisitorFactory {
  ClassEmitter newVisitor(ClassWriter writer);
}
