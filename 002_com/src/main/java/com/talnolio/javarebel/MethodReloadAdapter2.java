package com.talnolio.javarebel;

/**
 * Per-method reload adapter of ClassReloadVisitor. At the start of the body it emits the init call
 * and the MethodCallEmitter guard; when the guard finds that the call belongs to a newer version,
 * it jumps to a forwarding block appended after the body, which invokes the method (by its index
 * in the class's method table) on the current version and returns its result, or falls back into
 * the original body.
 */
public class MethodReloadAdapter2 extends CodeEmitter {

  protected final ClassDescriptor4 owner;
  protected final int index;
  protected final int access;
  protected final String name;
  protected final String desc;
  private final MethodKind kind;
  /**
   * Set while classes are redefined in place before the first reload: only a neutral push/pop of
   * the index stands in for the guard, as in ReloadGuardVisitor.
   */
  private final boolean redefining;
  private final Label forward = new Label();
  private final Label body = new Label();

  public MethodReloadAdapter2(MethodVisitor next, ClassDescriptor4 owner, int index, int access, String name, String desc) {
    super(next, access, name, desc);
    this.owner = owner;
    this.index = index;
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.kind = kindOf(owner.isInterfaceType(), access);
    this.redefining = RebelFlags.isRedefineClass() && owner.isBeforeReload() && !owner.isAbstract();
  }

  static MethodKind kindOf(boolean isInterface, int access) {
    if (AccessFlags.isStatic(access)) {
      return MethodKind.STATICMETHOD;
    }
    if (isInterface) {
      return AccessFlags.isPrivate(access) ? MethodKind.PRIVATEINTERFACEMETHOD : MethodKind.DEFAULTINSTANCEMETHOD;
    }
    return AccessFlags.isPrivate(access) ? MethodKind.PRIVATEMETHOD : MethodKind.INSTANCEMETHOD;
  }

  @Override
  public void visitCode() {
    super.visitCode();
    emitInitCall();
    if (redefining) {
      mv.visitIntInsn(Opcodes.SIPUSH, index);
      mv.visitInsn(Opcodes.POP);
      return;
    }
    emitSkipCheck(mv, body);
    MethodCallEmitter.emitInvokeGuard(mv, kind, owner.getClassName(), desc, forward, body);
  }

  /**
   * Makes sure the reload metadata of the declaring class is there before the body runs (the
   * class meta is looked up for its side effect and dropped).
   */
  protected void emitInitCall() {
    mv.visitLdcInsn(TypeDescriptor.getObjectType(owner.getClassName()));
    MetaEmitter.emitGetMeta(mv);
    mv.visitInsn(Opcodes.POP);
  }

  /**
   * Hook for subclasses: code that jumps to {@code body} when the call must run the original body
   * without asking the guard.
   */
  protected void emitSkipCheck(MethodVisitor mv, Label body) {
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    if (!redefining) {
      MethodCallEmitter.emitMethodInvoke(mv, kind, owner.getClassName(), name, desc, index, forward, body,
          owner.getClassVersion(), owner.isEnumType(), false);
    }
    // The forwarding block loads the receiver, the class, the index and all arguments.
    int argSlots = AccessFlags.isStatic(access) ? 0 : 1;
    for (TypeDescriptor arg : TypeDescriptor.getArgumentTypes(desc)) {
      argSlots += arg.getSize();
    }
    super.visitMaxs(Math.max(maxStack, argSlots + 6), maxLocals);
  }
}
