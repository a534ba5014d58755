package com.talnolio.javarebel;

import java.util.IdentityHashMap;

/**
 * A class visitor that checks that the calls it gets are in the order and of the form the class
 * file format allows, and passes them on to the given visitor. The checks are those of the
 * class-file library (org.ow2.asm asm-util); with checkDataFlow, method code is also verified
 * where maximum stack and locals are given.
 *
 * @throws IllegalStateException or IllegalArgumentException on the first call that breaks them
 */
public class CheckClassAdapter extends ClassVisitor {

  public CheckClassAdapter(ClassVisitor cv) {
    this(cv, true);
  }

  public CheckClassAdapter(ClassVisitor cv, boolean checkDataFlow) {
    this(Opcodes.ASM9, cv, checkDataFlow);
  }

  public CheckClassAdapter(int api, ClassVisitor cv, boolean checkDataFlow) {
    super(api, through(cv, checkDataFlow));
  }

  /** This package's events to the library's checker, and its events back to cv. */
  private static ClassVisitor through(ClassVisitor cv, boolean checkDataFlow) {
    IdentityHashMap<org.objectweb.asm.Label, Label> labels = new IdentityHashMap<org.objectweb.asm.Label, Label>();
    return new ClassFileBridge.ClassOut(new Checker(new ClassFileBridge.ClassIn(cv, labels), checkDataFlow), labels);
  }

  private static final class Checker extends org.objectweb.asm.util.CheckClassAdapter {
    Checker(org.objectweb.asm.ClassVisitor cv, boolean checkDataFlow) {
      super(ClassFileBridge.API, cv, checkDataFlow);
    }
  }
}
