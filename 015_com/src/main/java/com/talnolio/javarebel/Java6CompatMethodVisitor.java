package com.talnolio.javarebel;

import java.util.IdentityHashMap;
import java.util.Map;

import org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Inlines the JSR/RET subroutines of a method, which a version 50 class may still hold, so that
 * its code can be given stack map frames. The inlining is that of the class-file library
 * (org.ow2.asm asm-commons); the method's events reach mv once the method has been visited.
 */
class Java6CompatMethodVisitor extends MethodVisitor {

  Java6CompatMethodVisitor(MethodVisitor mv, int access, String name, String desc, String signature,
      String[] exceptions) {
    super(Opcodes.ASM9, through(mv, access, name, desc, signature, exceptions));
  }

  /** This package's events to the library's inliner, and its events back to mv. */
  private static MethodVisitor through(MethodVisitor mv, int access, String name, String desc,
      String signature, String[] exceptions) {
    Map<org.objectweb.asm.Label, Label> labels = new IdentityHashMap<org.objectweb.asm.Label, Label>();
    org.objectweb.asm.MethodVisitor next = mv == null ? null : new ClassFileBridge.MethodIn(mv, labels);
    return new ClassFileBridge.MethodOut(new JSRInlinerAdapter(next, access, name, desc, signature, exceptions), labels);
  }
}
