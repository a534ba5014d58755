/*
 * Supplies the ClassVisitor to run in front of a given ClassWriter.
 */
package com.talnolio.javarebel;

public interface ClassWriterFactory {

  ClassVisitor create(ClassWriter writer);

}
