package com.talnolio.javarebel;

/**
 * Drops {@code IntrinsicCandidate} annotations from native methods renamed with the {@code _jr$jni$} prefix.
 */
class IntrinsicCandidateFilter extends DelegatingMethodVisitor {

  final JniBridgeClassVisitor owner;

  IntrinsicCandidateFilter(JniBridgeClassVisitor o, MethodVisitor mv) {
    super(mv);
    this.owner = o;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    // Returning null drops any annotation whose descriptor ends this way, whatever its package.
    if (desc.endsWith("IntrinsicCandidate;"))
      return null;
    return super.visitAnnotation(desc, visible);
  }

}
