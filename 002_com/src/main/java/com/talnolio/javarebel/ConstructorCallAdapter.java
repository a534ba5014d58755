/*
 * Builds a visitor chain in which a SuperCtorCallAnalyzer sits in front of this adapter. The
 * analyzer identifies the super constructor call and loads on the uninitialized receiver, and the
 * adapter acts on those answers. Only create can build one, and it sets the analyzer before any
 * code is visited, which visitCode checks.
 */
package com.talnolio.javarebel;

/**
 * Redirects super constructor calls on java/lang/Object to a replacement owner.
 */
class ConstructorCallAdapter extends HookingMethodVisitor {

  private final String replacementOwner;
  private SuperCtorCallAnalyzer analyzer;

  private ConstructorCallAdapter(MethodVisitor delegate, ExtendedClassVisitor hooks, String replacementOwner) {
    super(delegate, hooks);
    this.replacementOwner = replacementOwner;
  }

  public static CodeEmitter create(MethodVisitor delegate, ExtendedClassVisitor hooks, String replacementOwner, String usualOwner) {
    // the analyzer wraps the adapter and the adapter needs the analyzer
    ConstructorCallAdapter visitor = new ConstructorCallAdapter(delegate, hooks, replacementOwner);
    SuperCtorCallAnalyzer wrapper = new SuperCtorCallAnalyzer(visitor, hooks.getClassName(), usualOwner);
    visitor.setAnalyzer(wrapper);
    return wrapper;
  }

  private void setAnalyzer(SuperCtorCallAnalyzer analyzer) {
    this.analyzer = analyzer;
  }

  @Override
  public void visitCode() {
    if (analyzer == null) {
      throw new IllegalStateException("constructor analyzer not set");
    }
    super.visitCode();
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // Uninitialized loads skip the reloader. For other field instructions, a false result from
    // rewriteInsn means nothing was emitted, so the original instruction is written.
    if (analyzer.isUninitializedLoad(opcode) || !hooks.getReloader().rewriteInsn(mv, opcode, owner, name, desc)) {
      mv.visitFieldInsn(opcode, owner, name, desc);
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (analyzer.isSuperCtorCall(opcode, name, desc)) {
      owner = mapOwner(owner);
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  private String mapOwner(String owner) {
    // With a null replacement owner, or any owner other than Object, the super call keeps its
    // owner.
    if (ClassSetHolder.OBJECT_NAME.equals(owner) && replacementOwner != null) {
      owner = replacementOwner;
    }
    return owner;
  }

}
