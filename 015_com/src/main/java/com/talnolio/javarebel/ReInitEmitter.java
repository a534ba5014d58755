/*
 * Writes synthetic members into a class through `classVisitor`, taking names, counts and flags
 * from the `ReloadableClassEditor`. The members are any/all cross hook methods, a preload stub
 * returning zero, and a lazily built per-instance state array getter. It also adds a private
 * transient `_jr$shr` field with setter and getter, an `isRel` method, and an init method that
 * replays recorded field-initializer blocks only for fields the previous version lacks. Last comes
 * a static initializer shaped by the reload mode. Most emitters do nothing when the editor reports
 * zero entries, and `getMethodName` returns the class name.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModule;

import java.util.List;
import java.util.Set;

class ReInitEmitter {

  private final ClassVisitor classVisitor;
  private final ReloadableClassEditor method;
  /**
   * Incremented once for every recorded block that `emitFieldRegistration` replays.
   */
  private int rewrittenCount;

  public ReInitEmitter(ReloadableClassEditor method, ClassVisitor classWriter) {
    this.method = method;
    this.classVisitor = classWriter;
  }

  private String getMethodName() {
    return method.getClassName();
  }

  public int getRewrittenCount() {
    return rewrittenCount;
  }

  void emitReloadHooks() {
    if(method.getMethodsInfo().methodCount() > 0) {

      MethodVisitor init = JrStubInvokers.createAnyCross(this.classVisitor);
      init.visitCode();
      init.visitVarInsn(Opcodes.ALOAD, 0);
      JrStateInvokers.emitStateArrayGet(init, getMethodName());
      FieldStateHelper.emitHasAnyState(init);
      // Without redefinition, a branch is added: the fall-through path returns 1, and the path at
      // `ifnull` declares the class frame and delegates to the superclass's any-cross method with
      // `this`.
      if(! method.shouldRedefine()) {
        Label ifnull = new Label();
        ObjectPusher.emitJumpIfReloaded(init, ifnull);
        init.visitInsn(Opcodes.ICONST_1);
        init.visitInsn(Opcodes.IRETURN);
        init.visitLabel(ifnull);
        FrameUtil.pushSingleType(init, getMethodName());
        init.visitVarInsn(Opcodes.ALOAD, 0);
        JrStubInvokers.emitAnyCross(init, method.getSuperName());
      }
      init.visitInsn(Opcodes.IRETURN);
      // Fixed limits of 4 stack slots and 3 locals cover every path emitted here.
      init.visitMaxs(4, 3);
      init.visitEnd();


      init = JrStubInvokers.createAllCross(this.classVisitor);
      init.visitCode();
      init.visitVarInsn(Opcodes.ALOAD, 0);
      JrStateInvokers.emitStateArrayGet(init, getMethodName());
      FieldStateHelper.emitHasAllState(init);
      if(! method.shouldRedefine()) {
        Label ifnull = new Label();
        // Mirrors the any-cross method, except the fall-through path returns 0 and the delegate is
        // the superclass's all-cross method.
        ObjectPusher.emitJumpIfNotReloaded(init, ifnull);
        init.visitInsn(Opcodes.ICONST_0);
        init.visitInsn(Opcodes.IRETURN);
        init.visitLabel(ifnull);
        FrameUtil.pushSingleType(init, getMethodName());
        init.visitVarInsn(Opcodes.ALOAD, 0);
        JrStubInvokers.emitAllCross(init, method.getSuperName());
      }
      init.visitInsn(Opcodes.IRETURN);
      init.visitMaxs(4, 3);
      init.visitEnd();
    }
  }


  void emitPreloadStub() {
    MethodVisitor stub = JrStubInvokers.emitPreloadStubTarget(this.classVisitor);
    stub.visitCode();
    BytecodeEmitter.returnZero(stub);
    stub.visitMaxs(1, 1);
    stub.visitEnd();
  }


  void emitRegistryCheck() {
    if(method.getMethodsInfo().methodCount() == 0) {
      return;
    }
    JrStateInvokers.createClassInit(this.classVisitor);
    Label ifnonnull = new Label();
    // The generated getter builds the state on first use. If the state for `this` is null, it
    // creates and stores an array sized by the entry count, using the `isOriginal` result. It then
    // reads the state again and returns it, so later calls reuse the stored array.
    MethodVisitor init = JrStateInvokers.createStateArrayGet(this.classVisitor);
    init.visitCode();
    init.visitVarInsn(Opcodes.ALOAD, 0);
    JrStateInvokers.emitStateGet(init, getMethodName());
    init.visitJumpInsn(Opcodes.IFNONNULL, ifnonnull);
    init.visitVarInsn(Opcodes.ALOAD, 0);

    // The array length equals the entry count; for example 3 entries give an array of 3.
    ReflectionCallRewriter.pushInt(init, method.getMethodsInfo().methodCount());

    init.visitVarInsn(Opcodes.ALOAD, 0);
    JrStubInvokers.emitIsOriginal(init);

    FieldStateHelper.emitInitStateArray(init);
    JrStateInvokers.emitStatePut(init, getMethodName());

    init.visitLabel(ifnonnull);
    FrameUtil.pushSingleType(init, getMethodName());
    init.visitVarInsn(Opcodes.ALOAD, 0);
    JrStateInvokers.emitStateGet(init, getMethodName());
    init.visitInsn(Opcodes.ARETURN);

    init.visitMaxs(3, 1);
    init.visitEnd();
  }


  void emitShrField() {
    // private field
    this.classVisitor.visitField(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_TRANSIENT | Opcodes.ACC_PRIVATE, "_jr$shr", KnownNames.SHARED_OBJECT_STATE_DESC, null, null).visitEnd();

    // setter for _jr$shr
    MethodVisitor shr_set = JrStubInvokers.createSetShared(this.classVisitor);
    shr_set.visitCode();
    shr_set.visitVarInsn(Opcodes.ALOAD, 0);
    shr_set.visitVarInsn(Opcodes.ALOAD, 1);
    shr_set.visitFieldInsn(Opcodes.PUTFIELD, getMethodName(), "_jr$shr", KnownNames.SHARED_OBJECT_STATE_DESC);
    shr_set.visitInsn(Opcodes.RETURN);
    shr_set.visitMaxs(2, 2); // lvn = 2: this, shr parameter
    shr_set.visitEnd();

    // getter for _jr$shr
    MethodVisitor shr_get = JrStubInvokers.createGetShared(this.classVisitor);
    shr_get.visitCode();
    shr_get.visitVarInsn(Opcodes.ALOAD, 0);
    shr_get.visitFieldInsn(Opcodes.GETFIELD, getMethodName(), "_jr$shr", KnownNames.SHARED_OBJECT_STATE_DESC);
    shr_get.visitInsn(Opcodes.ARETURN);
    shr_get.visitMaxs(1, 1); // lvn = 1: this
    shr_get.visitEnd();
  }


  void emitIsRelMethod() {
    MethodVisitor isRel = JrStubInvokers.createIsCurrent(this.classVisitor);
    isRel.visitCode();
    if(method.isCommonSuperEnabled()) {
      isRel.visitInsn(Opcodes.ICONST_1);
    } else {
      isRel.visitLdcInsn(TypeDescriptor.getObjectType(getMethodName()));
      // Reads the `_jr$isRel` boolean from the class constant; XOR with 1 inverts it, so 1 gives 0
      // and 0 gives 1. With common-super enabled the method simply returns 1.
      isRel.visitFieldInsn(Opcodes.GETFIELD, KnownNames.CLASS_INTERNAL, "_jr$isRel", "Z");
      isRel.visitInsn(Opcodes.ICONST_1);
      isRel.visitInsn(Opcodes.IXOR);
    }
    isRel.visitInsn(Opcodes.IRETURN);
    isRel.visitMaxs(2, 1); // lvn = 1: this
    isRel.visitEnd();
  }


  void emitFieldRegistration(List<ClassContext> classes, int maxStackSize, int maxLocals) {
    // Needs a non-root reload context, because the previous context's method table is what decides
    // which fields are new.
    if(method.getReloadContext() == null || method.getReloadContext().isRoot()) {
      return;
    }
    if(method.getMethodsInfo().methodCount() == 0 || classes == null || classes.isEmpty()) {
      return;
    }

    Set<MethodInfo2> filter = new OrderedSet<MethodInfo2>();
    ReloadModule previousReloadContext = method.getReloadContext().getPrevious();
    String renamedSelfName = previousReloadContext.renameName(method.getClassName());
    MethodTable prevMethodsInfo = previousReloadContext.getContainer().findMethodTable(renamedSelfName);
    if(prevMethodsInfo == null) {
      return;
    }

    // keep only the entries that the previous version does not have
    for(MethodInfo2 methodEntry : method.getMethodsInfo().getMethods()) {
      MethodInfo2 prevField = prevMethodsInfo.findMethod(methodEntry.getDescriptor(), methodEntry.getName());
      if(prevField == null) {
        filter.add(methodEntry);
      }
    }

    if(filter.isEmpty()) {
      return;
    }

    // The init method first calls the superclass's init on `this`, then keeps the class constant
    // on the stack for the whole loop.
    MethodVisitor init = JrStubInvokers.createInit(this.classVisitor);
    init.visitCode();
    BytecodeEmitter.pushThis(init);
    JrStubInvokers.emitInit(init, method.getSuperName());

    BytecodeEmitter.pushClassConstantOf(init, TypeDescriptor.getObjectType(method.getClassName()));

    for(ClassContext context : classes) {
      // Blocks whose field also existed before are skipped.
      if(filter.contains(context.getClassData())) {
        rewrittenCount++;
        Label next = new Label();

        // For each new field, the class constant is duplicated and `isFieldInitNeeded` is asked
        // with `this`, the class name, the field's flags index and its type. On 0 the block is
        // skipped; otherwise it is replayed and the matching boolean in the state array is set to
        // true.
        init.visitInsn(Opcodes.DUP);
        BytecodeEmitter.pushThis(init);
        BytecodeEmitter.pushString(init, getMethodName());
        ReflectionCallRewriter.pushInt(init, context.getClassData().flags);
        ReflectionCallRewriter.pushClassOrVoid(init, TypeDescriptor.ofDescriptor(context.getClassData().getName()));
        FieldStateHelper.emitIsFieldInitNeeded(init);
        init.visitJumpInsn(Opcodes.IFEQ, next);

        context.getListeners().accept(init);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        JrStateInvokers.emitBoolArrayStore(init, getMethodName(), context.getClassData().flags, true);

        init.visitLabel(next);
        // locals: this class; stack: the class object
        init.visitFrame(Opcodes.F_NEW, 1, new Object[]{method.getClassName()}, 1, new Object[]{"java/lang/Class"});
      }
    }

    // Drops the class constant that stayed on the stack through the loop.
    init.visitInsn(Opcodes.POP);
    init.visitInsn(Opcodes.RETURN);
    // Adds 2 to the recorded stack size, with a floor of 5 before adding. For example a max stack
    // of 3 gives max(3,5)+2 = 7. Locals never go below 2.
    init.visitMaxs(Math.max(maxStackSize, 5) + 2, Math.max(maxLocals,  2));
    init.visitEnd();
  }


  /**
   * Rebel context <clinit> method, built according to the reload mode.
   */
  
  void emitClinit(MethodVisitor init) {

    // With no visitor passed and a static initializer already seen in the class, no `<clinit>` is
    // emitted here.
    if(init == null && method.isClinitVisited()) {
      return;
    }

    if(init == null) {
      init = classVisitor.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "<clinit>", "()V", null, null);
    }
    init.visitCode();
    init.visitLdcInsn(TypeDescriptor.getObjectType(method.getClassName()));
    // Pushes the class constant and runs the class-init helper, which leaves one value. Each mode
    // either tests that value with IFEQ or pops it.
    ModuleHelper.emitClassInit(init);

    // SPECIAL_PROXY runs only the conditional init, CHECK runs it and then the delegate, ALWAYS
    // pops and always delegates, and NEVER just pops.
    switch(method.getReloadMode()) {

      case SPECIAL_PROXY:
        emitInitCall(init);
        break;

      case CHECK:
        emitInitCall(init);
        emitClinitDelegate(init);
        break;

      case ALWAYS:
        init.visitInsn(Opcodes.POP);
        emitClinitDelegate(init);
        break;

      case NEVER:
        init.visitInsn(Opcodes.POP);
        break;
      default:
        throw new IllegalStateException("unhandled re-init mode "+method.getReloadMode());
    }

    // return void
    init.visitInsn(Opcodes.RETURN);

    init.visitMaxs(3, 0);
    init.visitEnd();
  }


  private void emitInitCall(MethodVisitor init) {
    Label ifok = new Label();
    String className = method.getClassName();
    // A zero value jumps past the block. A non-zero value runs the state copy, field init and
    // extra static calls and then returns, so in CHECK mode the delegate runs only on zero.
    init.visitJumpInsn(Opcodes.IFEQ, ifok);

    if(method.getReloadMode() == ReloadMode.SPECIAL_PROXY) {
      /* copy all proxy fields */
      init.visitLdcInsn(TypeDescriptor.getObjectType(className));
      ProxyStateHelper.emitCopySpecialProxyState(init);
    }

    if(method.isReloadableSuper()) {
      /* -- record field inits */
      JrStateInvokers.emitInitFields(init, className);
    }

    if(method.hasAjcPreClinitMethod()) {
      init.visitMethodInsn(Opcodes.INVOKESTATIC, className, "ajc$preClinit", "()V", false);
    }
    if(method.hasReloadMethodFlag()) {
      init.visitMethodInsn(Opcodes.INVOKESTATIC, className, "__rebelReload", "()V", false);
    }
    init.visitInsn(Opcodes.RETURN);
    init.visitLabel(ifok);
    FrameUtil.pushEmptyFrame(init);
  }

  private void emitClinitDelegate(MethodVisitor init) {
    // The delegate is called only when a static initializer was seen in the class.
    if(method.isClinitVisited()) {
      init.visitMethodInsn(Opcodes.INVOKESTATIC, method.getClassName(), "_jr$$rebel_clinit", "()V", false);
    }
  }
}
