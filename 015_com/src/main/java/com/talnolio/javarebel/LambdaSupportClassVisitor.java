package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Rewrites a lambda class so that it extends the JRebel base class instead of Object and, unless lambdas are
 * skipped, forwards its instance methods once the class is marked as reloaded.
 */
public class LambdaSupportClassVisitor extends ClassAdapter {
  /**
   * Set in visitClass and read by ReturnTypeCastAdapter to find the class whose _jr$isRel flag it
   * tests.
   */
  String className;
  private boolean skipLambdas;

  public LambdaSupportClassVisitor(ClassVisitor cv, boolean skipLambdas) {
    super(cv);
    this.skipLambdas = skipLambdas;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.className = name;
    // The superclass is replaced whatever the original superName was.
    super.visit(version, access, name, signature, KnownNames.VERSIONED_OBJECT_INTERNAL, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Constructors only get their Object super call redirected; they never get the reload check.
    if (name.equals("<init>")) {
      mv = new ObjectInitRedirectAdapter(this, mv);
    }
    else if (!Modifier.isStatic(access) && !skipLambdas) {
      mv = new ReturnTypeCastAdapter(this, mv, null, desc);
    }
    return mv;
  }

  @Override
  public void visitEnd() {
    // adds the synthetic _jr$iLam()Z method
    if (!skipLambdas) {
      // Added exactly when instance methods are wrapped in visitMethod.
      MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$iLam", "()Z", null, null);
      mv.visitCode();
      BytecodeEmitter.returnOne(mv);
      // One stack slot for the boolean, one local for this.
      mv.visitMaxs(1, 1);
      mv.visitEnd();
    }

    super.visitEnd();
  }

}
