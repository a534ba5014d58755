/*
 * Wraps the method visitor of a renamed native method and drops any annotation whose descriptor
 * ends in IntrinsicCandidate; by returning null; all other events reach the delegate.
 */
package com.talnolio.javarebel;

class IntrinsicFilterMethodVisitor extends DelegatingMethodVisitor {
  
  final BootstrapClassTransformer owner;
  
  IntrinsicFilterMethodVisitor(BootstrapClassTransformer bootClassTransformer, MethodVisitor mv) {
    super(mv);
    this.owner = bootClassTransformer;
  }
  
  public AnnotationVisitor visitAnnotation(String desc, boolean rt) {
    if (desc.endsWith("IntrinsicCandidate;")) {
      return null;
    }
    return super.visitAnnotation(desc, rt);
  }
}
