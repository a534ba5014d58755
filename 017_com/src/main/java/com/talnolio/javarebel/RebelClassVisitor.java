/*
 * Wraps method visitors for a ListResourceBundle class. Each method whose name lacks a leading <
 * starts with a checkAndReload hook, each constructor calls attach before returning, and <clinit>
 * stays unchanged.
 */
package com.talnolio.javarebel;

/**
 * Adds reload hooks to the methods of list resource bundles.
 */
public class RebelClassVisitor extends ClassAdapter implements Opcodes {

  public RebelClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                 String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (!name.startsWith("<")) {
      mv = new ListBundleReloadVisitor(mv);
    } else if ("<init>".equals(name)) {
      mv = new ListBundleAttachVisitor(mv);
    }
    return mv;
  }
}
