package com.talnolio.javarebel;

/**
 * A code emitter for one method (its access, name and descriptor known) that also records whether
 * a monitor local was taken for it.
 */
public class BaseMethodAdapter extends CodeEmitter {
  boolean monitorUsed;

  public BaseMethodAdapter(MethodVisitor mv, int access, String name, String desc) {
    super(mv, access, name, desc);
  }

  public BaseMethodAdapter(int api, MethodVisitor mv, int access, String name, String desc) {
    this(mv, access, name, desc);
  }
}
