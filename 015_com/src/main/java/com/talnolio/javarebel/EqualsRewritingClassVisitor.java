package com.talnolio.javarebel;

/**
 * Rewrites the equals() invocations inside equals methods to use the JRebel specific equality helpers.
 */
public class EqualsRewritingClassVisitor extends UnreloadableClassVisitor {
  public EqualsRewritingClassVisitor(ClassVisitor cv, String className, ClassLoader classLoader) {
    // Every class is built with the flag true.
    super(cv, className, classLoader, true);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    // Matched by name only, so every overload named equals is adapted, whatever its descriptor.
    if (name.equals("equals")) {
      mv = new EqualsMethodAdapter(this, mv);
    }

    return mv;
  }
}
