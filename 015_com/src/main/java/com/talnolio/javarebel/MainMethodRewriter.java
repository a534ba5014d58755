/*
 * Passes a class through and wraps its public static void main(String[]) in a MainInvokeAdapter,
 * which prepends a MainHook.main call. visit stores the class name that the adapter loads as a
 * class constant.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class MainMethodRewriter extends ClassAdapter implements Opcodes {

  String className;

  public MainMethodRewriter(ClassVisitor classWriter) {
    super(classWriter);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // Masking with 65535 keeps the low 16 bits, where the major version sits, and drops the minor
    // version. Raising the result to at least V1_5 matters because ldc of a class constant, which
    // MainInvokeAdapter emits, needs class version 49 or higher.
    super.visit(Math.max(version & 65535, V1_5), access, name, signature, superName, interfaces);
    this.className = name;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exc) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exc);

    // This condition must match MainMethodDetector's; otherwise hasMainMethod and the rewrite
    // would disagree about which method counts as main.
    if (name.equals("main") && desc.equals("([Ljava/lang/String;)V") && Modifier.isStatic(access) && Modifier.isPublic(access)) {
      return new MainInvokeAdapter(this, mv);
    }
    return mv;
  }

}
