/*
 * Wraps each method that is neither abstract, native nor a constructor in a LogCallInserter,
 * giving it the dotted class name captured in visit; all other methods pass through unchanged.
 */
package com.talnolio.javarebel;

public class ToolbarClassVisitor extends ClassVisitor implements Opcodes {

  private String className = null;

  public ToolbarClassVisitor(ClassVisitor parent) {
    super(ASM4, parent);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName,
                String[] interfaces) {
    // visit runs before any visitMethod for a class, so className is set before any inserter is
    // built.
    className = name.replace('/', '.');
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                         String[] exceptions) {
    // The next visitor's method visitor is always created, so the method is written either way.
    MethodVisitor parent = super.visitMethod(access, name, desc, signature, exceptions);
    // skip abstract (0x400) and native (0x100) methods and constructors
    if (((access & ACC_ABSTRACT) == 0) && ((access & ACC_NATIVE) == 0)
        && !"<init>".equals(name)) {
      return new LogCallInserter(parent, access, className, name, desc);
    } else {
      return parent;
    }
  }

}
