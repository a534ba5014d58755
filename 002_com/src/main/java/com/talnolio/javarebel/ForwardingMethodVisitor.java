/*
 * Rewrites a constructor body as it is copied into a static companion method. Field reads and
 * writes become reflective get/put calls, and most method calls become static calls to synthetic
 * stubs that the owning adapter generates. NEW and <init> instructions are paired with a counter
 * so that object creation can be routed to companion init or constructor stubs. Calls to this or
 * the super constructor are forwarded and followed by a test against a Set held in a local, which
 * returns early when the set lacks the source class.
 */
package com.talnolio.javarebel;

import java.util.Set;

/**
 * Rewrites field accesses, static method calls and constructor calls in reloadable class
 * to correspond to remapped fields/methods in generated method.
 */
class ForwardingMethodVisitor extends LocalVariablesEmitter {

  /**
   * Local index of the Set, allocated only when alloc is true and -1 otherwise; the this/super
   * constructor path loads it, so visitors built with alloc false rely on never seeing such a
   * call.
   */
  private final int setConstantIndex;

  /**
   * Supplies internal names, the Java version test and the stub factories, whose stub methods go
   * into its class writer.
   */
  private final ReloadClassAdapter owner;

  private final TypeCache typeHierarchy;

  /**
   * Creates a new {@link ForwardingMethodVisitor} instance
   *
   * @param newVisitor     the rewritten method visitor to which all instructions
   *                       should be copied.
   * @param desc           method descriptor 
   */
  public ForwardingMethodVisitor
          (final MethodVisitor newVisitor,
           final String desc, final ReloadClassAdapter owner)  {
    // The Set local is always allocated on this path.
    this(newVisitor, desc, true, owner);
  }

  /**
   * Creates a new {@link ForwardingMethodVisitor} instance
   *  @param newVisitor     the rewritten method visitor to which all instructions
   *                       should be copied.
   * @param desc           method descriptor 
   */
  public ForwardingMethodVisitor
          (final MethodVisitor newVisitor, final String desc,
           boolean alloc, final ReloadClassAdapter owner)  {
    super(Opcodes.ASM9, 0, desc, newVisitor);
    setConstantIndex = alloc ? newLocal
            (TypeDescriptor.getType(Set.class)) : -1;
    this.owner = owner;
    typeHierarchy = this.owner.getClassFilter();
  }

  /**
   * Number of NEW instructions whose <init> has not been matched yet; while it is positive, each
   * <init> seen is taken as the constructor of one of those objects.
   */
  private int pendingNewCount = 0;

  @Override
  public void visitTypeInsn(int opcode, String name) {
    super.visitTypeInsn(opcode, name);

    if(opcode == Opcodes.NEW) {
      pendingNewCount++;

      /**
       * For types that are redirected the instance is constructed right
       * away through the one-argument constructor, passing null.
       */
      if(!shouldRedirectType(name)) {
        // DUP, null and INVOKESPECIAL leave the stack as it was after NEW, with the object already
        // run through the one-argument base constructor.
        mv.visitInsn(Opcodes.DUP);
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>",
                ClassSetHolder.VERSIONED_BASE_CTOR_DESC, false);
      }


    }
  }

  /**
   * Returns true for types whose constructor calls are left unchanged.
   */
  private boolean shouldRedirectType(String name) {
    // && binds tighter than ||, so a boot class qualifies only if it is also boot-final; on Java
    // 15 or later every type qualifies.
    return owner.isJava15OrLater()
            || name.startsWith("com/talnolio/jrebelbase/")
            || BootstrapFilter.isJavaBootClass
            (name) && typeHierarchy.isBootFinal(name);
  }

  @Override
  public void visitFieldInsn
          (final int opcode, final String className, final String name,
           final String desc) {

    // Static reads from java/ classes stay direct unless the class is the source class and the
    // member table lists the name as private.
    if (opcode == Opcodes.GETSTATIC &&
            className.startsWith("java/") &&
            !(className.equals(owner.
                    sourceInternalName) &&
                    owner.isStaticMember(name,
                            desc))) {
      super.visitFieldInsn(opcode, className, name, desc);
      return;
    }

    // Single-character descriptors such as "I" or "Z" are primitive; "[I" or "Ljava/lang/String;"
    // give null and take the reference path.
    PrimitiveType type = desc.length() == 1
            ? PrimitiveType.valueOf(desc) : null;

    // The value on top of the stack is boxed first so that the class, name and type constants are
    // pushed above an Object.
    if ((opcode == Opcodes.PUTFIELD
            || opcode == Opcodes.PUTSTATIC)
            && type != null) {
      type.emitBox(mv);
    }

    // class info
    super.visitLdcInsn
            (TypeDescriptor.getObjectType(className));

    // field info
    super.visitLdcInsn(name);

    BytecodeEmitHelper.emitPushType(mv, desc);

    // Stack for the reflective call: receiver (instance access only), boxed value (puts only),
    // class, field name, field type.
    if (opcode != Opcodes.GETSTATIC
            && opcode != Opcodes.GETFIELD) {
      if (opcode == Opcodes.PUTSTATIC) {
        ReflectionEmitter
                .emitReflectPutStatic(mv);
      } else {
        ReflectionEmitter
                .emitReflectPutField(mv);
      }
    } else {
        if(opcode == Opcodes.GETSTATIC) {
          ReflectionEmitter.emitReflectGetStatic(mv);
        } else {
          ReflectionEmitter.emitReflectGetField(mv);
        }

        // unboxed field types to correct primitive box + unbox
        if (type != null) {
          // The reflective getter returns an Object, so a primitive field is cast to its box type
          // and unboxed; for "J" that is the long box, unboxed to long.
          mv.visitTypeInsn
                  (Opcodes.CHECKCAST, type.boxInternalName);
          type.emitUnbox(mv);
        } else {
          // Reference fields get a debug name pushed and are then cast to the descriptor's
          // internal name, e.g. "Ljava/util/List;" casts to java/util/List.
          BytecodeHelper.pushDebugName(mv,
                  TypeDescriptor.getType
                          (desc).getInternalName());
          mv.visitTypeInsn
                  (Opcodes.CHECKCAST, TypeDescriptor.
                          getType(desc).getInternalName());
        }
    }
  }

  /** Not passed on to the rewritten method. */
  @Override
  public void visitLineNumber(final int line, final Label label) {
  }

  @Override
  public void visitMethodInsn
          (final int opcode, final String className, final String name,
           final String desc, boolean isInterface) {
    // && binds tighter than ||: static calls into java/ or the base package, and any call on a
    // java/ class that the type cache reports as boot-final, are copied unchanged.
    if ((opcode == Opcodes.INVOKESTATIC &&
            (className.startsWith("java/") ||
                    className.startsWith
                            ("com/talnolio/jrebelbase/"))) ||
            className.startsWith("java/") &&
                    typeHierarchy.isBootFinal(className)) {
      super.visitMethodInsn(opcode, className, name, desc, isInterface);
      return;
    } else if(opcode == Opcodes.INVOKESPECIAL
            && name.equals("<init>")) {
      if(pendingNewCount > 0) {
        // Consumes one pending NEW, so nested creations are matched innermost-first by count only.
        pendingNewCount--;
        if(!shouldRedirectType(className)) {
          ReflectionEmitter.emitGetFullSet(mv);
          String initDesc = CompanionLoader.buildCompanionDescriptor
                  (className, desc);
          // Constructors of the source class go to its own init companion; other classes get a
          // constructor stub keyed by the companion descriptor.
          String initName = owner.sourceInternalName.equals
                  (className) ? "init" :
                  owner.getOrCreateConstructorStub
                          (className, desc, initDesc);

          super.visitMethodInsn(
                  Opcodes.INVOKESTATIC,
                  owner.internalName, initName, initDesc, false);
        } else {
          super.visitMethodInsn
                  (opcode, className, name, desc, isInterface);
        }
      } else if(className.equals(owner.sourceInternalName)
              || className.equals(owner.getSuperName())) {
        /**
         * Call to this or the super constructor: forward to the
         * constructor stub, then return unless the set contains this class.
         */
        if(!className.equals(ClassSetHolder.OBJECT_NAME)
                && !className.equals(ClassSetHolder.VERSIONED_BASE_NAME)
                && !className.equals(ClassSetHolder.SHARED_STATE_OBJECT_NAME)) {
          // Passes the Set local as the extra argument that the companion descriptor carries.
          mv.visitVarInsn(Opcodes.ALOAD, setConstantIndex);
          String initDesc = CompanionLoader.buildCompanionDescriptor
                  (className, desc);
          String initName = owner.getOrCreateConstructorStub
                  (className, desc, initDesc);

          super.visitMethodInsn(
                  Opcodes.INVOKESTATIC, owner.internalName, 
                  initName, initDesc, false);
        } else {
          // Nothing is forwarded for these base classes; the POP drops the top stack value that
          // was prepared for that constructor call.
          super.visitInsn(Opcodes.POP);
        }

        Label skipReturn = new Label();

        // Tests whether the Set contains the source class; if it does not, the companion returns
        // here and skips the rest of the constructor body.
        mv.visitVarInsn(Opcodes.ALOAD, setConstantIndex);
        super.visitLdcInsn(TypeDescriptor.
                getObjectType(owner.sourceInternalName));

        super.visitMethodInsn(Opcodes.INVOKEINTERFACE,
                "java/util/Set", "contains", "(Ljava/lang/Object;)Z", true);
        super.visitJumpInsn(Opcodes.IFNE, skipReturn);
        super.visitInsn(Opcodes.RETURN);
        super.visitLabel(skipReturn);
      }
    } else {
      // Instance calls get the receiver prepended: owner "a/B" with "(I)V" becomes "(La/B;I)V";
      // static calls keep their descriptor.
      String initDesc = opcode == Opcodes.INVOKESTATIC
              ? desc : "(L" + className + ";" + desc.substring(1);

      // INVOKESPECIAL calls are keyed and stubbed separately so that the stub uses invokeSpecial
      // instead of a virtual reflective invoke.
      String initName = owner.getOrCreateCallStub
              (className, name, desc, initDesc,
              opcode == Opcodes.INVOKESPECIAL);

      super.visitMethodInsn
              (Opcodes.INVOKESTATIC, owner.internalName,
              initName, initDesc, false);
    }
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle methodHandle, Object ... args) {
    // Before Java 15 the bootstrap arguments may be rewritten so that a lambda target is reached
    // through a generated adapter.
    super.visitInvokeDynamicInsn(name, descriptor, methodHandle,
            owner.isJava15OrLater() ? args : owner.rewriteBootstrapArgs
                    (name, descriptor, methodHandle, args));
  }
}
