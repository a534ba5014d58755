/*
 * Class visitor that decides, method by method, whether to wrap the body in a
 * MonitorMethodVisitor. Abstract and native methods have no code and pass through unchanged.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ClassMonitorVisitor extends ClassAdapter implements Opcodes {

  public ClassMonitorVisitor(ClassVisitor parent) {
    this(parent, false, null);
  }

  public ClassMonitorVisitor(ClassVisitor parent, boolean privateOnly, String[] excluded) {
    super(parent);
    this.privateOnly = privateOnly;
    // A null excluded array becomes an empty set, so name lookups never meet a null.
    this.excluded = new HashSet(Arrays.asList(excluded == null ? new String[0] : excluded));
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    // abstract or native
    if ((access & ACC_ABSTRACT) != 0 || (access & ACC_NATIVE) != 0) {
      return mv;
    }

    // wraps public methods, non-private ones when the flag is set, and listed names
    if ((access & ACC_PUBLIC) == 0 && (!privateOnly || (access & ACC_PRIVATE) != 0) && !excluded.contains(name)) {
      return mv;
    }

    return new MonitorMethodVisitor(mv);
  }

  private final boolean privateOnly;
  private final Set excluded;
}
