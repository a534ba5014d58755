/*
 * Passes each overridden class-visiting event straight to a wrapped ClassVisitor and returns
 * whatever field, method or annotation visitor the wrapped one hands back. Subclasses can override
 * only the events they want to change, and the rest flow through unchanged.
 */
package com.talnolio.javarebel;

public class ForwardingClassVisitor
  extends ClassVisitor
{
  /**
   * Kept alongside the reference handed to super so subclasses can reach the next visitor
   * directly; the overrides below call this field rather than the superclass.
   */
  protected ClassVisitor delegate;

  public ForwardingClassVisitor(ClassVisitor delegate)
  {
    // ASM4 sets the visitor API level passed to the base class.
    super(Opcodes.ASM4, delegate);
    this.delegate = delegate;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    this.delegate.visit(version, access, name, signature, superName, interfaces);
  }

  public void visitSource(String source, String debug)
  {
    this.delegate.visitSource(source, debug);
  }

  public void visitOuterClass(String owner, String name, String desc)
  {
    this.delegate.visitOuterClass(owner, name, desc);
  }

  public AnnotationVisitor visitAnnotation(String desc, boolean visible)
  {
    return this.delegate.visitAnnotation(desc, visible);
  }

  public void visitAttribute(Attribute attr)
  {
    this.delegate.visitAttribute(attr);
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access)
  {
    this.delegate.visitInnerClass(name, outerName, innerName, access);
  }

  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value)
  {
    return this.delegate.visitField(access, name, desc, signature, value);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    return this.delegate.visitMethod(access, name, desc, signature, exceptions);
  }

  public void visitEnd()
  {
    this.delegate.visitEnd();
  }
}
