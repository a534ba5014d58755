/*
 * Inserts reload checks into a method body and, when a check was emitted, a constructor redirect
 * at method end. A static check is emitted at method start; if that emitted nothing, an instance
 * check is tried right after the super constructor call. Field instructions go to the reloader's
 * rewrite first, and the original instruction is kept only when no rewrite was emitted.
 * setConstructorAnalyzer must be called before visitCode.
 */
package com.talnolio.javarebel;

class ReloadGuardVisitor extends HookingMethodVisitor {
  private final ClassReloadVisitor classInfo;
  private final int localIndex;
  private final boolean skipEmit;
  private final boolean skipCtorEmit;
  private final String methodName;
  private final Label endLabel = new Label();
  private boolean emitted = false;
  private SuperCtorCallAnalyzer ctorAnalyzer;

  public ReloadGuardVisitor(MethodVisitor emitter, ClassReloadVisitor classInfo, int generationArray, String methodName) {
    super(emitter, classInfo);
    this.classInfo = classInfo;
    this.localIndex = generationArray;
    this.methodName = methodName;

    // This flag is set while classes are redefined in place: before the first reload, for a
    // concrete class that keeps its original name. In that case no check is emitted.
    skipCtorEmit = RebelFlags.isRedefineClass() && this.classInfo.isBeforeReload() && !this.classInfo.isAbstract() && this.classInfo.getSourceName().equals(this.classInfo.getClassName());

    // A class with the reloaded flag gets neither a check nor a redirect.
    skipEmit = this.classInfo.isReloadedFlag();
  }

  public void setConstructorAnalyzer(SuperCtorCallAnalyzer callAnalyzer) {
    ctorAnalyzer = callAnalyzer;
  }
  
  @Override
  public void visitCode() {
    if (ctorAnalyzer == null) {
      throw new IllegalStateException("constructor analyzer not set");
    }
    super.visitCode();
  }

  @Override
  protected void onMethodStart() {
    if (skipCtorEmit) {
      // Pushes and pops the generation slot index, so the stack is left unchanged and no check is
      // emitted.
      mv.visitIntInsn(Opcodes.SIPUSH, localIndex);
      mv.visitInsn(Opcodes.POP);
    } else if (!skipEmit) {
      emitted = MethodCallEmitter.emitStaticRelCheck(mv, classInfo.getClassName(), endLabel);
    }
  }

  @Override
  protected void onMethodEnd() {
    // A redirect is emitted only to pair with a check that emitStaticRelCheck or
    // emitInstanceRelCheck reported as emitted.
    if (skipCtorEmit || skipEmit || !emitted) {
      return;
    }
    MethodCallEmitter.emitConstructorRedirect(mv, methodName, classInfo.getClassName(), classInfo.getSuperName(), localIndex, endLabel);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descr) {
    boolean isRemapped = false;
    // An uninitialized load of a field that the owner info declares is left untouched. Any other
    // field instruction may be rewritten by the reloader, which returns true when it emitted a
    // replacement.
    if (ctorAnalyzer.isUninitializedLoad(opcode)) {
      isRemapped = classInfo.getOwnerInfo().findField(name, descr) != null;
    }
    if (!isRemapped && classInfo.getReloader().rewriteInsn(mv, opcode, owner, name, descr)) {
      return;
    }
    mv.visitFieldInsn(opcode, owner, name, descr);    
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descr, boolean isInterface) {
    boolean ctorInvoke = ctorAnalyzer.isSuperCtorCall(opcode, name, descr);
    if (ctorInvoke) {
      owner = remapOwner(owner);
    }

    super.visitMethodInsn(opcode, owner, name, descr, isInterface);

    if (ctorInvoke) {
      emitPostCall(mv);
    }
  }

  private void emitPostCall(MethodVisitor mv) {
    if (skipCtorEmit) return;

    // A check already emitted at method start is not repeated after the super call.
    if (skipEmit || emitted) {
      return;
    }
    
    emitted = MethodCallEmitter.emitInstanceRelCheck(mv, classInfo.getClassName(), endLabel);
  }

  private String remapOwner(String owner) {
    // A super call to the Object constructor is redirected to the shared state object's
    // constructor.
    if (ClassSetHolder.OBJECT_NAME.equals(owner)) return ClassSetHolder.SHARED_STATE_OBJECT_NAME;
    return owner;
  }
}
