/*
 * Wraps the target in a MonitorLockAdapter only for synchronized methods that have a body. For
 * native, abstract or unsynchronized methods the target is used as it is, and this adapter just
 * delegates.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class SynchronizedMethodAdapter extends DelegatingMethodVisitor {

  static final TypeDescriptor objectType = TypeDescriptor.getType(Object.class);

  private static MethodVisitor wrapIfSynchronized(MethodVisitor target, String owner, int access, String name, String desc) {
    // Native and abstract methods have no code to hold monitor instructions, so their synchronized
    // flag is ignored.
    final boolean isAbstractOrNative = Modifier.isNative(access) || Modifier.isAbstract(access);
    final boolean isSynchronized = Modifier.isSynchronized(access) && !isAbstractOrNative;
    if (!isSynchronized) {
      return target;
    }

    // The LocalVariablesEmitter renumbers the method's own locals and supplies newLocal for the
    // lock slot that MonitorLockAdapter allocates.
    LocalVariablesEmitter stackBuilder = new LocalVariablesEmitter(Opcodes.ASM9, access, desc, target);
    return new MonitorLockAdapter(stackBuilder, target, owner, access);
  }

  public SynchronizedMethodAdapter(MethodVisitor target, String owner, int access, String name, String desc) {
    super(wrapIfSynchronized(target, owner, access, name, desc));
  }

}
