/*
 * Sends the annotation default, the method annotations and the parameter annotations to the
 * owner's shared noOpVisitor; other callbacks are left to CodeEmitter.
 */
package com.talnolio.javarebel;

class SkippingMethodVisitor extends CodeEmitter
{
  final SkippingClassVisitor owner;
  
  SkippingMethodVisitor(SkippingClassVisitor owner, int api)
  {
    super(api);
    this.owner = owner;
  }
  
  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    return this.owner.noOpVisitor;
  }
  
  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return this.owner.noOpVisitor;
  }
  
  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
    return this.owner.noOpVisitor;
  }
}
