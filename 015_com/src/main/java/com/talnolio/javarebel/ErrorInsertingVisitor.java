package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes every method body (constructors and static initialisers aside) start by throwing an
 * IllegalStateException with the given message: used when a newer version of the class is already
 * loaded, so the code of this one must not run.
 */
class ErrorInsertingVisitor extends DelegatingClassVisitor {
  private final String message;
  private String owner;
  private int version;

  ErrorInsertingVisitor(ClassVisitor cv, String message) {
    super(cv);
    this.message = message;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.version = version & 0xFFFF;
    this.owner = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(final int access, String name, final String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null || name.startsWith("<")) {
      return mv;
    }
    return new MethodVisitor(Opcodes.ASM9, mv) {
      @Override
      public void visitCode() {
        super.visitCode();
        super.visitTypeInsn(Opcodes.NEW, "java/lang/IllegalStateException");
        super.visitInsn(Opcodes.DUP);
        super.visitLdcInsn(message);
        super.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "(Ljava/lang/String;)V", false);
        super.visitInsn(Opcodes.ATHROW);
        if (version >= Opcodes.V1_6) {
          // the code after the throw is only reached as a branch target: it needs a frame
          List<Object> locals = new ArrayList<Object>();
          if ((access & Opcodes.ACC_STATIC) == 0) {
            locals.add(owner);
          }
          for (TypeDescriptor t : TypeDescriptor.getArgumentTypes(desc)) {
            switch (t.getSort()) {
              case TypeDescriptor.BOOLEAN: case TypeDescriptor.CHAR: case TypeDescriptor.BYTE:
              case TypeDescriptor.SHORT: case TypeDescriptor.INT: locals.add(Opcodes.INTEGER); break;
              case TypeDescriptor.FLOAT: locals.add(Opcodes.FLOAT); break;
              case TypeDescriptor.LONG: locals.add(Opcodes.LONG); break;
              case TypeDescriptor.DOUBLE: locals.add(Opcodes.DOUBLE); break;
              case TypeDescriptor.ARRAY: locals.add(t.getDescriptor()); break;
              default: locals.add(t.getInternalName());
            }
          }
          super.visitFrame(Opcodes.F_NEW, locals.size(), locals.toArray(), 0, new Object[0]);
        }
      }
    };
  }
}
