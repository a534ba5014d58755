/*
 * Rewrites a method body of a reloadable class on top of an ExitAwareMethodAdapter. At code start
 * it may emit a reload check, and before visitMaxs a constructor redirect that uses the same
 * startLabel. Field, jump, type and call instructions go to rewriting helpers first and are
 * forwarded unchanged only when a helper declines. Counting NEW instructions tells a constructor
 * call on this object apart from calls that construct new objects.
 */
package com.talnolio.javarebel;

class ReloadMethodAdapter2 extends ExitAwareMethodAdapter {
  /**
   * When set, neither the reload check nor the redirect is emitted: forwarding is off or the class
   * has a rebel reload hook.
   */
  private final boolean skipInit;

  private final boolean isOwnClassReload;
  private String className;

  private boolean superCalled = false;

  private ReloadableClassRewriter reloadableClass;
  private final ChangeListener2 memberInfo;

  // NEW instructions whose constructor call has not been seen yet
  private int pendingNewCount = 0;

  private final Label startLabel = new Label();

  ReloadMethodAdapter2(
    MethodVisitor aMv,
    String aClassName,
    ChangeListener2 aMethod,
    ReloadableClassRewriter aReloadable
  ) {
    super(aMv);
    this.className = aClassName;
    this.reloadableClass = aReloadable;
    this.memberInfo = aMethod;
    // True only with redefinition on, before any reload, and when the superclass name equals the
    // class's own name.
    isOwnClassReload = FeatureSettings.shouldRedefineClass() && ReloadState.beforeReload() && this.reloadableClass.getSuperName().equals(this.reloadableClass.getInternalName());
    skipInit = !JRebelBootstrap.forwardEnabled || this.reloadableClass.hasRebelReload();
  }

  @Override
  protected void onCodeStart() {
    if (isOwnClassReload) {
      // In that mode the method index is pushed and popped at once, leaving the stack unchanged.
      visitIntInsn(Opcodes.SIPUSH, memberInfo.index);
      visitInsn(Opcodes.POP);
    } else if (!skipInit) {
      MethodRedirectEmitter.emitClassReloadCheck(mv, reloadableClass.getInternalName(), startLabel);
    }
  }

  @Override
  protected void onBeforeMaxs() {
    if (isOwnClassReload || skipInit) {
      return;
    }
    MethodRedirectEmitter.emitConstructorRedirect(mv, className, reloadableClass.getInternalName(), reloadableClass.getOriginalName(), memberInfo, startLabel);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // Until the constructor call on this has been seen, field instructions use the guarded
    // rewrite.
    if (!reloadableClass.getRewriter().rewriteInsnGuarded(mv, opcode, owner, name, desc, !superCalled)) {
      super.visitFieldInsn(opcode, owner, name, desc);
    }
  }

  @Override
  public void visitJumpInsn(int opCode, Label label) {
    if (!BytecodeRewriter.rewriteReferenceJump(mv, opCode, label)) {
      super.visitJumpInsn(opCode, label);
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)) {
      // Each NEW is matched by one <init> call, and one with nothing pending is this object's own
      // constructor call. For example, NEW A; NEW B; B.<init>; A.<init>; Object.<init> lowers the
      // count twice and then sets superCalled.
      if (this.pendingNewCount > 0) {
        this.pendingNewCount--;
      } else {
        this.superCalled = true;
        // A constructor call to Object on this object is retargeted to the meta base object class.
        if (owner.equals(ClassNameConstants.objectName)) {
          owner = ClassNameConstants.metaBaseObjectName;
        }
      }
    }

    if (!BytecodeRewriter.rewriteInvoke(mv, opcode, owner, name, desc, reloadableClass.getInternalName())) {
      // Constructor calls on the original class with object-typed parameters run with
      // skipConflictCheck set for just that one forward.
      if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name) && owner.equals(reloadableClass.getOriginalName()) && desc.contains(";")) {
        VersionedRemapper.skipConflictCheck.set(true);
        super.visitMethodInsn(opcode, owner, name, desc, itf);
        VersionedRemapper.skipConflictCheck.set(false);
      } else {
        super.visitMethodInsn(opcode, owner, name, desc, itf);
      }
    }
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (opcode == Opcodes.NEW) {
      pendingNewCount++;
    }
    if (!BytecodeRewriter.rewriteTypeInsn(mv, opcode, type, reloadableClass.getClassLoader())) {
      super.visitTypeInsn(opcode, type);
    }
  }
}
