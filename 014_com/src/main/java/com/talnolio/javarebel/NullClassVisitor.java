/*
 * Class visitor that discards a class by handing out do-nothing visitors. It creates one
 * annotation visitor along with itself and shares it among class, field and method annotations.
 * Each member gets a fresh field or method visitor, and each of those holds this class visitor so
 * it can reach the shared instance.
 */
package com.talnolio.javarebel;

/**
 * ClassVisitor which ignores everything.
 */
class NullClassVisitor extends ClassVisitor {

  // 262144 is the visitor API level passed to every visitor created here
  AnnotationVisitorBase nullAnnotationVisitor = new NullAnnotationVisitor(this, 262144);

  public NullClassVisitor() {
    super(Opcodes.ASM4);
  }

  @Override
  public AnnotationVisitorBase visitAnnotation(String desc, boolean visible) {
    return nullAnnotationVisitor;
  }

  @Override
  public FieldVisitor visitField(int access,
                                 String name,
                                 String desc,
                                 String sig,
                                 Object val) {
    return new NullFieldVisitor(this, 262144);
  }

  @Override
  public MethodVisitor visitMethod(int access,
                                   String name,
                                   String desc,
                                   String sig,
                                   String[] exceptions) {
    return new NullMethodVisitor(this, 262144);
  }

}
