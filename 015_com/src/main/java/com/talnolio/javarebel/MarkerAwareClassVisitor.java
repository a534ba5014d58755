/*
 * Passes the class through DelegatingClassVisitor unless the class header carries one specific
 * version value, which visit records. Without that value, method visitors returned as
 * MethodAdapter are wrapped in ReflectiveMethodAdapter; with it, methods go straight to the
 * delegate and skip the superclass's method handling.
 */
package com.talnolio.javarebel;

public class MarkerAwareClassVisitor extends DelegatingClassVisitor {

  private static final int markerVersion = 0x1267002F;

  private boolean markerSeen;

  public MarkerAwareClassVisitor(ClassVisitor cv) {
    this(cv, true);
  }

  public MarkerAwareClassVisitor(ClassVisitor cv, boolean frames) {
    super(Opcodes.ASM5, cv, frames);
  }

  @Override
  public void visit(int version, int access, String name, String sig, String superName, String[] interfaces) {
    // visit runs before any visitMethod call, so the flag is set before the first method is seen.
    if (version == markerVersion) {
      markerSeen = true;
    }

    super.visit(version, access, name, sig, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
    if (markerSeen) {
      return delegate.visitMethod(access, name, desc, sig, exceptions);
    } 

    MethodVisitor result = super.visitMethod(access, name, desc, sig, exceptions);
    if (result instanceof MethodAdapter) {
      result = new ReflectiveMethodAdapter((MethodAdapter) result);
    } 
    return result;
  } 

} // class MarkerAwareClassVisitor
