/*
 * A field visitor that answers annotation and type-annotation visits with its owner's shared
 * noOpVisitor, so no annotation visitor is made per field.
 */
package com.talnolio.javarebel;

class NoOpFieldVisitor extends FieldVisitor {

  final NoOpClassVisitor owner;

  NoOpFieldVisitor(NoOpClassVisitor owner, int api) {
    super(api);
    this.owner = owner;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return owner.noOpVisitor;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return owner.noOpVisitor;
  }
}
