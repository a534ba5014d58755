/*
 * A method visitor that returns the owning class visitor's shared noOpVisitor from each of its
 * seven annotation visits: default value, method, type, parameter, instruction, try-catch and
 * local-variable annotations. Every other method visit falls through to the MethodVisitor base
 * class.
 */
package com.talnolio.javarebel;

class NoOpMethodVisitor extends MethodVisitor {

  final NoOpClassVisitor owner;

  NoOpMethodVisitor(NoOpClassVisitor owner, int api) {
    super(api);
    this.owner = owner;
  }

  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    return owner.noOpVisitor;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return owner.noOpVisitor;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return owner.noOpVisitor;
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
    return owner.noOpVisitor;
  }

  @Override
  public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return owner.noOpVisitor;
  }

  @Override
  public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return owner.noOpVisitor;
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
                              int[] index, String desc, boolean visible) {
    return owner.noOpVisitor;
  }
}
