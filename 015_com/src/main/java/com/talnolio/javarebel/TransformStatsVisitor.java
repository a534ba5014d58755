package com.talnolio.javarebel;

/**
 * Passes every event on; at the end of the class it logs whether the strategy's transformer
 * changed it.
 */
class TransformStatsVisitor extends DelegatingClassVisitor {
  private final String strategyName;
  private final TransformingVisitor transformer;
  private String className;

  TransformStatsVisitor(ClassVisitor cv, String strategyName, TransformingVisitor transformer) {
    super(cv);
    this.strategyName = strategyName;
    this.transformer = transformer;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    className = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    if (ClassTransformPipeline.log.isTraceEnabled()) {
      ClassTransformPipeline.log.trace(className + " [" + strategyName + "] transformed: " + transformer.hasTransformations());
    }
  }
}
