/*
 * Writes a field and its annotations as XML through an XmlWriter. The constructor opens a field
 * element, and each annotation visit returns an XmlAnnotationVisitor writing into the same writer.
 * visitEnd closes the element, so it must be called last.
 */
package com.talnolio.javarebel;

import org.xml.sax.Attributes;

public final class FieldVisitorImpl extends FieldVisitor {

  XmlWriter owner;

  public FieldVisitorImpl(XmlWriter writer, Attributes attrs) {
    // ASM5 API version
    super(327680);
    this.owner = writer;
    writer.startElement("field", attrs);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String type, boolean visible) {
    return new XmlAnnotationVisitor(owner, "annotation", visible ? 1 : -1, null, type);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String type, boolean visible) {
    return new XmlAnnotationVisitor(owner, "typeAnnotation", visible ? 1 : -1, null, type, typeRef, typePath);
  }

  @Override
  public void visitEnd() {
    owner.endElement("field");
  }
}
