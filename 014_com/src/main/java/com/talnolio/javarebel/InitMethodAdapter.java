/*
 * Rewrites a constructor body as it streams to the wrapped visitor. Field accesses become
 * ReflectionCalls, and method calls other than static JDK calls and string-class calls become
 * static helpers named by the owning InitClassAdapter. Line numbers are dropped. Local slots from
 * localsOffset upward shift up by one, which frees a slot that is later loaded as a java.util.Set.
 */
package com.talnolio.javarebel;

class InitMethodAdapter extends MethodVisitor {

  /**
   * The sum of the argument sizes minus one; for example, (Ljava/lang/Object;I)V gives 1+1-1 = 1,
   * so slot 0 stays and slots 1 and 2 become 2 and 3, while ()V gives -1, so every slot shifts.
   */
  private final int localsOffset;
  private final InitClassAdapter owner;

  public InitMethodAdapter(MethodVisitor methodVisitor, String descriptor, InitClassAdapter owner) {
    super(Opcodes.ASM5, methodVisitor);
    int off = 0;
    for (TypeDescriptor type : TypeDescriptor.getArgumentTypes(descriptor)) {
      off += type.getSize();
    }
    this.localsOffset = off - 1;
    this.owner = owner;
  }

  /**
   * Counts NEW instructions not yet matched by an <init> call, so visitMethodInsn can tell object
   * creations apart from the constructor chain call.
   */
  private int newCount = 0;

  @Override
  public void visitTypeInsn(int op, String desc) {
    if (op == Opcodes.NEW) newCount++;
    super.visitTypeInsn(op, desc);
  }

  @Override
  public void visitVarInsn(int op, int var) {
    if (var >= this.localsOffset) var += 1;
    super.visitVarInsn(op, var);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    if (var >= this.localsOffset) var += 1;
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitFieldInsn(int opcode, String type, String name, String desc) {
    // Only a GETSTATIC on a class whose name starts with java stays direct, and not even that when
    // it reads a static field of the original class; every other field access goes through
    // reflection.
    if (opcode != Opcodes.GETSTATIC ||
        !type.startsWith("java") ||
        (type.equals(this.owner.originalName) &&
            this.owner.isStaticField(name, desc))) {
      // A one-character descriptor is a primitive such as I; when one is stored, the stack value
      // is boxed before the reflective put.
      PrimitiveType primitive = desc.length() == 1 ? PrimitiveType.valueOf(desc) : null;
      if ((opcode == Opcodes.PUTFIELD || opcode == Opcodes.PUTSTATIC) && primitive != null) {
        primitive.emitBox(this.mv);
      }
      // Pushes the declaring class, the field name and the field's type constant on top of
      // whatever the original instruction already had on the stack.
      this.visitLdcInsn(TypeDescriptor.getObjectType(type));
      this.visitLdcInsn(name);
      BytecodeEmitter.pushClassConstant(this.mv, desc);
      if (opcode == Opcodes.GETFIELD || opcode == Opcodes.GETSTATIC) {
        if (opcode == Opcodes.GETFIELD) {
          ReflectionCalls.emitReflectGetField(this.mv);
        } else ReflectionCalls.emitReflectGetStatic(this.mv);
        // The reflective read yields a reference, so primitives are cast to their box and unboxed,
        // while other types are checked by class name and then cast.
        if (primitive != null) {
          this.mv.visitTypeInsn(Opcodes.CHECKCAST, primitive.boxInternalName);
          primitive.emitUnbox(this.mv);
        } else {
          BytecodeRewriter.emitClassNameCheck(this.mv, TypeDescriptor.getType(desc).getInternalName());
          this.mv.visitTypeInsn(Opcodes.CHECKCAST, TypeDescriptor.getType(desc).getInternalName());
        }
      } else if (opcode == Opcodes.PUTSTATIC) {
        ReflectionCalls.emitReflectPutStatic(this.mv);
      } else ReflectionCalls.emitReflectPutField(this.mv);
    } else {
      super.visitFieldInsn(opcode, type, name, desc);
    }
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    // do not copy line numbers
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if ((opcode == Opcodes.INVOKESTATIC && owner.startsWith("java"))
        || owner.equals(ClassNameConstants.stringName)
        || owner.equals(ClassNameConstants.stringBufferName)
        || owner.equals(ClassNameConstants.stringBuilderName)) {
      // static JDK calls and String, StringBuffer and StringBuilder calls are kept as they are
      super.visitMethodInsn(opcode, owner, name, desc, itf);
    } else if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
      if (this.newCount > 0) {
        this.newCount--;
        super.visitMethodInsn(opcode, owner, name, desc, itf);
      } else if (owner.equals(this.owner.originalName) ||
          owner.equals(this.owner.superName)) {

        // For these bases the constructor call is dropped and only the receiver is popped; other
        // bases go through ClassDefiner2.emitInitCall together with the inserted slot.
        if (owner.equals(ClassNameConstants.objectName) ||
            owner.equals(ClassNameConstants.rebelTypeName) ||
            owner.equals(ClassNameConstants.metaBaseObjectName)) {
          super.visitInsn(Opcodes.POP); // drop the receiver
        } else {
          super.visitVarInsn(Opcodes.ALOAD, localsOffset);
          ClassDefiner2.emitInitCall(this.mv, owner, desc);
        }

        // After the chain call, the inserted Set is asked whether it contains the original class;
        // if it does not, the constructor returns at once and skips the rest of its body.
        Label ok = new Label();
        super.visitVarInsn(Opcodes.ALOAD, localsOffset);
        this.visitLdcInsn(TypeDescriptor.getObjectType(this.owner.originalName));
        super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Set", "contains",
            "(Ljava/lang/Object;)Z", true);
        super.visitJumpInsn(Opcodes.IFNE, ok);
        super.visitInsn(Opcodes.RETURN);
        super.visitLabel(ok);
      }
    } else if (opcode == Opcodes.INVOKESTATIC) {
      String helper = this.owner.helperMethodFor(owner, name, desc, desc);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, this.owner.internalName, helper, desc, false);
    } else {
      String nd = "(" + (owner.startsWith("[") ? owner : "L" + owner + ";") + desc.substring(1);
      String helper = this.owner.helperMethodFor(owner, name, desc, nd);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, this.owner.internalName, helper, nd, false);
    }
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bootstrapMethodHandle,
                                     Object... bootstrapMethodArguments) {
    super.visitInvokeDynamicInsn(name, desc, bootstrapMethodHandle, this.owner
        .rewriteBootstrapArgs(name, desc, bootstrapMethodHandle, bootstrapMethodArguments));
  }
}
