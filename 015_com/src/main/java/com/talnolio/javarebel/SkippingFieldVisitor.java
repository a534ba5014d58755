/*
 * Sends every field annotation to the owning class visitor's shared noOpVisitor.
 */
package com.talnolio.javarebel;

class SkippingFieldVisitor extends FieldVisitor
{
  final SkippingClassVisitor owner;
  
  SkippingFieldVisitor(SkippingClassVisitor owner, int api)
  {
    super(api);
    this.owner = owner;
  }
  
  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return this.owner.noOpVisitor;
  }
}
