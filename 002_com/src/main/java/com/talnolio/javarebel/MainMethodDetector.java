/*
 * Passes every member on to the output visitor, but aborts the whole class visit by throwing
 * MainMethodFoundException once a supported main method is declared, so the caller can stop
 * reading early.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

class MainMethodDetector extends DelegatingClassVisitor {
  final boolean allowInstanceMain;

  /**
   * @param output writer.
   * @param allowInstanceMain whether instance and no-argument main methods count.
   */
  MainMethodDetector(ClassVisitor output, boolean allowInstanceMain) {
    super(output);
    this.allowInstanceMain = allowInstanceMain;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // A static main must also be public; a non-static main counts only with allowInstanceMain and
    // when not private, and "()V" too needs that flag.
    if ("main".equals(name) && (desc.equals("([Ljava/lang/String;)V") ||
            (allowInstanceMain && "()V".equals(desc))) &&
            (Modifier.isStatic(access) && Modifier.isPublic(access) ||
                    (allowInstanceMain && !Modifier.isStatic(access) && !Modifier.isPrivate(access)))) {
      // Fail-fast.
      throw new MainMethodFoundException();
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
