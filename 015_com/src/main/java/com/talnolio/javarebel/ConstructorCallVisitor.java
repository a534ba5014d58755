/*
 * Rewrites a constructor's bytecode as it streams through to `mv`. It tells the constructor's own
 * super-constructor call apart from the constructors of objects it creates by counting pending NEW
 * instructions. A direct `Object` super-call is retargeted to the reloadable base type, and a jump
 * check to `endLabel` is emitted right after it. `onMaxsVisited` then emits the redirect block
 * that `endLabel` leads to. `beforeReloadMode` and `skipRewrite` each turn this rewriting off.
 */
package com.talnolio.javarebel;

class ConstructorCallVisitor extends FilteringMethodVisitor {

  private final boolean skipRewrite;
  private final boolean beforeReloadMode;
  private String ownerName;

  private boolean sawSuperCall = false;
  private ReloadableClassEditor methodInfo;
  private final FieldInfo classSpec;

  /**
   * Number of NEW instructions whose constructor call is still pending.
   */
  private int pendingNewCount = 0;

  private final Label endLabel = new Label();


  private boolean emittedInit = false;


  public ConstructorCallVisitor(MethodVisitor mv, String ownerName, FieldInfo classSpec,
      ReloadableClassEditor methodInfo) {
    super(mv, methodInfo);
    this.ownerName = ownerName;
    this.methodInfo = methodInfo;
    this.classSpec = classSpec;

    // True only when not in server mode, the JVM is supported, `beforeReload()` holds and the
    // versioned name equals the class name. In that case `onCodeVisited` emits just a SIPUSH of
    // `classSpec.flags` followed by POP, and no redirect.
    this.beforeReloadMode = !JavaRuntimeInfo.isServerMode() && JavaRuntimeInfo.isJvmSupported() && com.talnolio.jrebelbase.facade.ReloadState.beforeReload() && this.methodInfo.getVersionedName().equals(this.methodInfo.getClassName());
    this.skipRewrite = this.methodInfo.isCommonSuperEnabled();
  }

  @Override
  protected void onCodeVisited() {
    if(beforeReloadMode) {
      visitIntInsn(Opcodes.SIPUSH, classSpec.flags);
      visitInsn(Opcodes.POP);
    } else if(!skipRewrite) {
      // `emittedInit` records whether the jump to `endLabel` was really emitted. `onMaxsVisited`
      // writes the redirect block only when it was, and `emitInitCheck` will not emit a second
      // check.
      emittedInit = MethodRedirectEmitter.emitIsRelJump(mv, methodInfo.getClassName(), endLabel);
    }
  }

  @Override
  protected void onMaxsVisited() {
    if(beforeReloadMode || skipRewrite || !emittedInit) {
      return;
    }

    MethodRedirectEmitter.emitNewInstanceRedirect(mv, this.ownerName, methodInfo.getClassName(), methodInfo.getSuperName(), classSpec, endLabel);
  }

  private void emitInitCheck() {
    if(beforeReloadMode || skipRewrite) {
      return;
    }

    if(!emittedInit) {
      emittedInit = MethodRedirectEmitter.emitGetClassIsRel(mv, methodInfo.getClassName(), endLabel);
    }
  }


  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // The rewriter is told whether the super constructor call is still ahead, so field access
    // before and after it can be treated differently.
    if(!methodInfo.getAttributes().rewriteInsnWithFlag(mv, opcode, owner, name, desc, !sawSuperCall)) {
      mv.visitFieldInsn(opcode, owner, name, desc);
    }
  }


  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {

    boolean rewriteSuper = false;
    if(opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)) {
      // With `NEW A; NEW B; B.<init>; A.<init>; super.<init>` the count goes 2, 1, 0, so only the
      // third `<init>` is taken as the super call.
      if(pendingNewCount > 0) {
        pendingNewCount--; // cancel out inner new
      } else {
        sawSuperCall = true;
        rewriteSuper = true;
        if(owner.equals(KnownNames.OBJECT_INTERNAL)) {
          owner = KnownNames.RELOADABLE_OBJECT_INTERNAL;
        }
      }
    }

    if(rewriteSuper) {
      // `initialize`/`shutdown` bracket only the emission of the super call, and `finally` runs
      // `shutdown` even if visiting throws.
      ReloadControl.initialize();
      try {
        mv.visitMethodInsn(opcode, owner, name, desc, itf); // process 'super.<init>()'
      } finally {
        ReloadControl.shutdown();
      }
      // The check comes after the super call, so it runs on an initialized `this`.
      emitInitCheck();
    } else {
      if(!ReflectionCallRewriter.rewriteMethodInsn(mv, opcode, owner, name, desc, methodInfo)) {
        mv.visitMethodInsn(opcode, owner, name, desc, itf);
      }
    }
  }


  @Override
  public void visitTypeInsn(int opcode, String type) {
    if(opcode == Opcodes.NEW) {
      pendingNewCount++;
    }
    super.visitTypeInsn(opcode, type);
  }
}
