/*
 * Passes a class through CheckClassAdapter checks, except when visit reports the version
 * MARKER_VALUE: then every later method goes straight to the wrapped visitor, unchecked. Unmarked
 * methods get checked visitors, and any that are MethodAdapter instances are wrapped in
 * MethodVisitorDelegate. The flag is set in visit and read in visitMethod, so it relies on visit
 * coming first.
 */
package com.talnolio.javarebel;

public class MarkerClassVisitor extends CheckClassAdapter {
  /** Class file version that makes methods be visited without checks. */
  private static final int MARKER_VALUE = 308740143;

  private final ClassVisitor delegate;
  /**
   * Never reset, so one instance serves a single class.
   */
  private boolean markerFound;

  public MarkerClassVisitor(final ClassVisitor cv) {
    this(cv, true);
  }

  public MarkerClassVisitor(final ClassVisitor cv, boolean computeFrames) {
    super(Opcodes.ASM5, cv, computeFrames);
    this.delegate = cv;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (version == MARKER_VALUE) {
      markerFound = true;
    }
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String exceptions[]) {
    if (markerFound) {
      // marked class -- methods go straight to the delegate
      return delegate.visitMethod(access, name, desc, signature, exceptions);
    }
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return (mv instanceof MethodAdapter) ? new MethodVisitorDelegate((MethodAdapter)mv) : mv;
  }

}
