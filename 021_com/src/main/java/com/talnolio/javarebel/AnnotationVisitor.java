/*
 * Receives an annotation's members: plain values, enums, nested annotations and arrays, then an
 * end call.
 */
package com.talnolio.javarebel;

public interface AnnotationVisitor {

  void visit(String name, Object value);

  void visitEnum(String name, String desc, String value);

  AnnotationVisitor visitAnnotation(String name, String desc);

  AnnotationVisitor visitArray(String name);

  void visitEnd();

}
