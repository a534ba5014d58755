/*
 * Rewrites constructors so that, when the runtime flag for the class is set on entry, the original
 * body is skipped. Control instead jumps to a block appended after the original code, which runs
 * the superclass's special constructor, stores state and hands this and the arguments to a
 * new-constructor call. While passing instructions on, it tells the superclass constructor call
 * apart from the constructors of nested NEW objects, and routes field, jump, method and type
 * instructions through rewriters.
 */
package com.talnolio.javarebel;

class ConstructorRedirectAdapter extends InstructionHookAdapter {
  /**
   * Set from isStripped; stripped classes, like runs with reloading disabled, get no redirect.
   */
  private final boolean isTracked;
  private String ctorSignature;
  private boolean sawSuperInit = false;
  private ReloadableClassRewriter rebelClass;
  private final int classIndex;
  /**
   * Number of NEW instructions whose constructor call has not yet been seen.
   */
  private int nestedNewCount = 0;
  private final Label skipLabel = new Label();

  ConstructorRedirectAdapter(MethodVisitor mv, String ctorSignature, int classIndex, ReloadableClassRewriter rebelClass) {
    super(mv);
    this.ctorSignature = ctorSignature;
    this.rebelClass = rebelClass;
    this.classIndex = classIndex;

    this.isTracked = rebelClass.isStripped();
  }

  @Override
  protected void afterVisitCode() {
    if (!NameUtil.reloadEnabled || isTracked) {
      // nothing to do here
      return;
    }

    // Reads the boolean _jr$isRel; a nonzero value branches to skipLabel and bypasses the original
    // body.
    mv.visitLdcInsn(TypeDescriptor.getObjectType(rebelClass.getClassName()));
    mv.visitFieldInsn(Opcodes.GETFIELD, RuntimeNames.RUNTIME_OWNER, "_jr$isRel", "Z");
    mv.visitJumpInsn(Opcodes.IFNE, skipLabel);
  }

  @Override
  protected void beforeVisitMaxs() {
    if (!NameUtil.reloadEnabled || isTracked) {
      // nothing to do here
      return;
    }
    // Reached only through the jump emitted in afterVisitCode, since the block is appended after
    // the original code.
    mv.visitLabel(skipLabel);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    // Calls the superclass constructor that takes the rebel descriptor type, passing null.
    mv.visitInsn(Opcodes.ACONST_NULL);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, rebelClass.getSuperName(), "<init>", "(" + RuntimeNames.REBEL_DESC + ")V");

    BytecodeEmitHelper.emitLoadThis(mv);
    JrMethodCalls.emitNullCall(mv);
    StaticFieldCalls.emitStoreState(mv, rebelClass.getClassName());

    ReflectionRewriter.pushInt(mv, classIndex);
    BytecodeEmitHelper.emitLoadThis(mv);

    // Arguments are passed by count: none; a single one loaded from slot 1 together with its
    // class; or several boxed into an array with a matching class array, as for (int, String).
    TypeDescriptor argTypes[] = TypeDescriptor.getArgumentTypes(ctorSignature);
    if (argTypes.length == 0) {
      ReflectionAccessEmitter.emitInvokeNewConstructorNoParams(mv);
    } else if (argTypes.length == 1) {
      ReflectionRewriter.loadArg(mv, argTypes[0], 1);
      ReflectionRewriter.pushClassType(mv, argTypes[0]);
      ReflectionAccessEmitter.emitInvokeNewConstructorOneParam(mv);
    } else {
      ReflectionRewriter.boxArgs(mv, argTypes, false);
      ReflectionRewriter.pushClassArray(mv, argTypes);
      ReflectionAccessEmitter.emitInvokeNewConstructor(mv);
    }

    mv.visitInsn(Opcodes.RETURN);

  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // The rewriter is told whether the access happens before the superclass constructor call.
    if (!rebelClass.getCallRewriter().rewriteMethodCall(mv, opcode, owner, name, desc, !sawSuperInit)) {
      super.visitFieldInsn(opcode, owner, name, desc);
    }
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (!ReflectionRewriter.rewriteReferenceJump(mv, opcode, label)) {
      super.visitJumpInsn(opcode, label);
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    // Example: super(new Foo()) gives NEW Foo (count 1), then Foo.<init> (back to 0), then the
    // super <init>, which sets sawSuperInit.
    if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)) {
      if (nestedNewCount > 0) {
        // constructor of a nested NEW
        nestedNewCount--;
      } else {
        // the superclass constructor call
        sawSuperInit = true;
        // Calls to the object base constructor are retargeted to the plain base.
        if (owner.equals(RuntimeNames.OBJECT_BASE)) {
          owner = RuntimeNames.PLAIN_BASE;
        }
      }
    }
    if (!ReflectionRewriter.rewriteMethodCall(mv, opcode, owner, name, desc, rebelClass.getClassName())) {
      // A superclass constructor taking an object or array parameter is passed on with
      // VersionRemapper.recursionFlag set, and the flag is cleared afterwards.
      if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)
          && owner.equals(rebelClass.getSuperName()) && desc.contains(";")) {
        VersionRemapper.recursionFlag.set(true);
        super.visitMethodInsn(opcode, owner, name, desc);
        VersionRemapper.recursionFlag.set(false);
      } else {
        super.visitMethodInsn(opcode, owner, name, desc);
      }
    }
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    // keep tally of the NEW instructions seen
    if (opcode == Opcodes.NEW) {
      nestedNewCount++;
    }
    if (!ReflectionRewriter.rewriteTypeCheck(mv, opcode, type, rebelClass.getClassLoader())) {
      super.visitTypeInsn(opcode, type);
    }
  }

}
