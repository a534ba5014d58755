package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Rewrites spun lambda classes: the superclass is replaced, instance methods forward their calls
 * once the class has been reloaded, and a synthetic _jr$iLam method returning true is added.
 */
public class LambdaClassVisitor extends ClassAdapter {
  String className;
  public LambdaClassVisitor(ClassVisitor cv) {
    super(cv);
  }
  
  @Override
  public void visit(int version, final int access, final String name, final String signature,
      final String superName, final String[] interfaces) {
    // Kept for the reload check emitted at the start of each instance method.
    className = name;      
    // The superclass is swapped; LambdaConstructorAdapter redirects the Object super call to
    // match, as the verifier requires.
    super.visit(version, access, name, signature, ClassNameConstants.rebelTypeName, interfaces);
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("<init>")) {
      mv = new LambdaConstructorAdapter(this, mv);
    }
    else if (!Modifier.isStatic(access)) {
      mv = new LambdaReloadMethodAdapter(this, mv, desc);
    }
    
    return mv;
  }
  
  @Override
  public void visitEnd() {
    MethodVisitor mv = super.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC, "_jr$iLam", "()Z", null, null);
    mv.visitCode();
    BytecodeEmitter.returnOne(mv);
    // Stack 1 for the returned value; locals 1 for this.
    mv.visitMaxs(1,1);
    mv.visitEnd();
    super.visitEnd();
  }
}
