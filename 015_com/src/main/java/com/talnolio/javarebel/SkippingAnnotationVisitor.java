/*
 * Returns itself for nested annotations and arrays, so one instance absorbs a whole annotation
 * tree without forwarding anything.
 */
package com.talnolio.javarebel;

class SkippingAnnotationVisitor extends AnnotationVisitorBase
{
  final SkippingClassVisitor owner;
  
  SkippingAnnotationVisitor(SkippingClassVisitor owner, int api)
  {
    super(api);
    this.owner = owner;
  }
  
  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    return this;
  }
  
  @Override
  public AnnotationVisitor visitArray(String name) {
    return this;
  }
}
