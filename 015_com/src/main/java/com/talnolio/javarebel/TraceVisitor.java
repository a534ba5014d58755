package com.talnolio.javarebel;

/**
 * Logs the class, field and method events that reach the transform chain at trace level of the
 * "Transform" log, then passes them on unchanged.
 */
class TraceVisitor extends DelegatingClassVisitor {

  TraceVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    ClassTransformPipeline.log.trace("visit {} version={} access={} super={}", name, version, access, superName);
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    ClassTransformPipeline.log.trace("visitField {} {} access={}", name, desc, access);
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    ClassTransformPipeline.log.trace("visitMethod {}{} access={}", name, desc, access);
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  @Override
  public void visitEnd() {
    ClassTransformPipeline.log.trace("visitEnd");
    super.visitEnd();
  }
}
