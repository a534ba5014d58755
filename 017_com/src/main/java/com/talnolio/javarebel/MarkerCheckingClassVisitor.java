/*
 * Validates the structure of generated classes unless the class version equals one marker value,
 * in which case methods go straight to the unchecked delegate. markerSeen is set in visit and
 * never reset, so one instance serves one class. Checked method visitors are wrapped so that their
 * try-catch blocks skip validation.
 */
package com.talnolio.javarebel;

public class MarkerCheckingClassVisitor extends CheckClassAdapter {
  
  private final ClassVisitor delegate;
  
  private boolean markerSeen;

  public MarkerCheckingClassVisitor(ClassVisitor delegate, boolean containFrames) {
    super(327680, delegate, containFrames);
    this.delegate = delegate;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // check for marker version
    if (version == 308740143)
      markerSeen = true;
    super.visit(version, access, name, signature, superName, interfaces);
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (markerSeen) {
      return delegate.visitMethod(access, name, desc, signature, exceptions);
    }
    MethodVisitor delegateMV = super.visitMethod(access, name, desc, signature, exceptions);
    if (delegateMV instanceof CheckMethodAdapter) {
      // wrap so that try-catch blocks bypass the CheckMethodAdapter
      delegateMV = new ReflectiveMethodVisitor((CheckMethodAdapter) delegateMV);
    }
    return delegateMV;
  }
}
