/*
 * Emits the synthetic members a reloadable class needs, writing each one directly to classInfo
 * through factory methods from JrMethodCalls and StaticFieldCalls. Most generators read the
 * class's member table, and several emit nothing when the class has no instance members.
 * genClinitHook links to ClinitHookAdapter: it builds the reload check method and, when the class
 * has no initializer, a synthetic <clinit> that runs the class-init check.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.Set;

public class SyntheticMethodGenerator {
  private final ClassVisitor classInfo;
  private final ReloadableClassRewriter rebelClass;

  public SyntheticMethodGenerator(ReloadableClassRewriter clazz, ClassVisitor ci) {
    this.rebelClass = clazz;
    this.classInfo = ci;
  }

  private String getClassName() {
    return rebelClass.getClassName();
  }

  /**
   * The generated method always returns 1.
   */
  void genReturnTrue() {
    MethodVisitor mg = JrMethodCalls.newCurrentCheckMethod(classInfo);
    mg.visitCode();
    mg.visitInsn(Opcodes.ICONST_1);
    mg.visitInsn(Opcodes.IRETURN);
    mg.visitMaxs(2, 1);
    mg.visitEnd();
  }

  void genCheckReloads() {
    // Only classes with instance members get this method; when the superclass is not plain, its
    // version is called on this first, then this class's state is located and updated.
    if (rebelClass.getMembers().instanceCount() > 0) {
      MethodVisitor mg = JrMethodCalls.newDynamicCheckMethod(classInfo);
      mg.visitCode();
      if (!rebelClass.hasPlainSuper()) {
        mg.visitVarInsn(Opcodes.ALOAD, 0);
        JrMethodCalls.emitNullCallSuper(mg, rebelClass.getSuperName());
      }
      mg.visitVarInsn(Opcodes.ALOAD, 0);
      StaticFieldCalls.emitSttiCall(mg, getClassName());
      FieldAccessEmitter.emitFindAndUpdateStaticState(mg);
      mg.visitInsn(Opcodes.RETURN);
      mg.visitMaxs(2, 1);
      mg.visitEnd();
    }
  }

  void genPostCheck() {
    // Returns the int from emitNullProxyState directly when the superclass is plain; otherwise a
    // nonzero result returns 1 and zero falls through to the superclass's version, whose result is
    // returned.
    if (rebelClass.getMembers().instanceCount() > 0) {
      MethodVisitor mg = JrMethodCalls.newSuperAnyMethod(classInfo);

      mg.visitCode();
      mg.visitVarInsn(Opcodes.ALOAD, 0);
      StaticFieldCalls.emitSttiCall(mg, getClassName());

      FieldAccessEmitter.emitNullProxyState(mg);

      if (!rebelClass.hasPlainSuper()) {
        Label l = new Label();
        BytecodeEmitHelper.emitIfZeroJump(mg, l);
        mg.visitInsn(Opcodes.ICONST_1);
        mg.visitInsn(Opcodes.IRETURN);
        mg.visitLabel(l);

        mg.visitVarInsn(Opcodes.ALOAD, 0);
        JrMethodCalls.emitSuperAnySuper(mg, rebelClass.getSuperName());
      }
      mg.visitInsn(Opcodes.IRETURN);

      mg.visitMaxs(4, 3);
      mg.visitEnd();
    }
  }

  void genVoidInit() {
    // The generated method always returns false.
    MethodVisitor mg = JrMethodCalls.newUpdateCheckMethod(classInfo);
    mg.visitCode();
    BytecodeEmitHelper.emitReturnFalse(mg);
    mg.visitMaxs(1, 1);
    mg.visitEnd();
  }

  void genArrayInit() {
    // Adds a static field and a getter that lazily creates a boolean array with one slot per
    // instance member, so 3 members give boolean[3]; later calls return the stored array.
    if (rebelClass.getMembers().instanceCount() == 0) {
      return;
    }

    StaticFieldCalls.addStaticField(classInfo);
    Label l = new Label();

    MethodVisitor staticMg = StaticFieldCalls.newStaticArrayGetter(classInfo);
    staticMg.visitCode();
    staticMg.visitVarInsn(Opcodes.ALOAD, 0);
    StaticFieldCalls.emitStaticGet(staticMg, getClassName());
    staticMg.visitJumpInsn(Opcodes.IFNONNULL, l);
    staticMg.visitVarInsn(Opcodes.ALOAD, 0);

    ReflectionRewriter.pushInt(staticMg, rebelClass.getMembers().instanceCount());
    staticMg.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_BOOLEAN);
    StaticFieldCalls.emitStaticPut(staticMg, getClassName());
    staticMg.visitLabel(l);
    staticMg.visitVarInsn(Opcodes.ALOAD, 0);
    StaticFieldCalls.emitStaticGet(staticMg, getClassName());
    staticMg.visitInsn(Opcodes.ARETURN);
    staticMg.visitMaxs(2, 1);
    staticMg.visitEnd();
  }

  void genDeclareShr() {

    // _jr$shr is private, transient and synthetic; the first method stores argument 1 into it and
    // the second returns it.
    classInfo.visitField(Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE, "_jr$shr", RuntimeNames.SHR_FIELD_DESC, null, null).visitEnd();

    MethodVisitor mg = JrMethodCalls.emitOriginalCheck(classInfo);
    mg.visitCode();
    mg.visitVarInsn(Opcodes.ALOAD, 0);
    mg.visitVarInsn(Opcodes.ALOAD, 1);
    mg.visitFieldInsn(Opcodes.PUTFIELD, getClassName(), "_jr$shr", RuntimeNames.SHR_FIELD_DESC);
    mg.visitInsn(Opcodes.RETURN);
    mg.visitMaxs(2, 2);
    mg.visitEnd();

    MethodVisitor mg2 = JrMethodCalls.emitFirstOriginalGetter(classInfo);
    mg2.visitCode();
    mg2.visitVarInsn(Opcodes.ALOAD, 0);
    mg2.visitFieldInsn(Opcodes.GETFIELD, getClassName(), "_jr$shr", RuntimeNames.SHR_FIELD_DESC);
    mg2.visitInsn(Opcodes.ARETURN);
    mg2.visitMaxs(1, 1);
    mg2.visitEnd();
  }
  
  void genIsReloadable() {
    MethodVisitor mg = JrMethodCalls.emitCurrentGetter(classInfo);
    mg.visitCode();
    // Stripped classes always report 1; others return _jr$isRel flipped by XOR with 1, so 0 gives
    // 1 and 1 gives 0.
    if (rebelClass.isStripped()) {
      mg.visitInsn(Opcodes.ICONST_1);
    } else {
      mg.visitLdcInsn(TypeDescriptor.getObjectType(getClassName()));
      mg.visitFieldInsn(Opcodes.GETFIELD, RuntimeNames.RUNTIME_OWNER, "_jr$isRel", "Z");
      mg.visitInsn(Opcodes.ICONST_1);
      mg.visitInsn(Opcodes.IXOR);
    }
    mg.visitInsn(Opcodes.IRETURN);
    mg.visitMaxs(2, 1);
    mg.visitEnd();
  }
  
  void genAddMissingFields(List<ReloadTargetInfo> entries, int maxLocals, int maxStack) {
    // Nothing is emitted unless there is a non-root source, at least one instance member and at
    // least one recorded entry; a parent version without a member table also stops it.
    if (rebelClass.getSourceInfo() == null || rebelClass.getSourceInfo().isRoot()
        || rebelClass.getMembers().instanceCount() == 0 || entries == null || entries.isEmpty()) {
      return;
    }

    Set<MemberInfo> missing = new HashSetBase<>();
    ModuleRef ref = rebelClass.getSourceInfo();
    ModuleRef parentRef = ref.getParent();
    String parentName = parentRef.getModuleName(rebelClass.getClassName());
    MemberTable parentRegistry = parentRef.getRegistry().findMembers(parentName);
    if (parentRegistry == null) {
      return;
    }

    // A member counts as missing when the parent version's table has no instance member with the
    // same name and descriptor.
    for (MemberInfo m : rebelClass.getMembers().getInstanceMembers()) {
      if (parentRegistry.findInstanceMember(m.memberName, m.descriptor) == null) {
        // missing fields
        missing.add(m);
      }
    }

    if (missing.isEmpty()) {
      return;
    }

    // gather the initialization sequence for each missing field, guard it
    // and append it to the init method
    MethodVisitor mg = JrMethodCalls.newInitMethod(classInfo);

    mg.visitCode();
    BytecodeEmitHelper.emitLoadThis(mg);
    JrMethodCalls.emitInitCallSuper(mg, rebelClass.getSuperName());
    // The class type stays on the stack for the whole loop: each field DUPs it for the check, and
    // the final POP removes it.
    BytecodeEmitHelper.emitPushTypeOf(mg, TypeDescriptor.getObjectType(rebelClass.getClassName()));

    // init fields
    for (ReloadTargetInfo fi : entries) {
      if (missing.contains(fi.getSourceType())) {
        // we have a missing field
        Label end = new Label();
        // The check receives the type, this, the class name and the field index; a zero result
        // skips the field, otherwise its recorded ops run and the array slot at that index is
        // stored.
        mg.visitInsn(Opcodes.DUP);
        BytecodeEmitHelper.emitLoadThis(mg);
        BytecodeEmitHelper.emitLdcString(mg, getClassName());
        ReflectionRewriter.pushInt(mg, fi.getSourceType().index);
        FieldAccessEmitter.emitIsFieldInitNeeded(mg);

        mg.visitJumpInsn(Opcodes.IFEQ, end);

        // now append field code here
        for (EmitOp e : fi.getEntries()) {
          e.emit(mg);
        }

        mg.visitVarInsn(Opcodes.ALOAD, 0);
        StaticFieldCalls.emitStaticArrayStore(mg, getClassName(), fi.getSourceType().index, false);
        mg.visitLabel(end);
      }
    }

    mg.visitInsn(Opcodes.POP);
    mg.visitInsn(Opcodes.RETURN);

    // +2 to handle DUP loads, and to handle long/double loads
    mg.visitMaxs(Math.max(maxLocals, 5) + 2, Math.max(maxStack, 2));
    mg.visitEnd();
  }
  
  void genClinitHook(boolean checkProxy, boolean callPreClinit, boolean existingClinit
      , boolean checkVer, boolean rebelReload, boolean ensure, ReloadableClassRewriter ci) {
    // reload check
    MethodVisitor mg = StaticFieldCalls.newClinitMethod(classInfo);
    mg.visitCode();
    // The flags map onto genReloadCheck: ensure selects the static init helper call, checkVer the
    // javeleon$$classUpdated call and rebelReload the __rebelReload call.
    ClinitHookAdapter.genReloadCheck(mg, getClassName(), ci, checkProxy, ensure, callPreClinit, checkVer, rebelReload);
    mg.visitInsn(Opcodes.RETURN);
    mg.visitMaxs(3, 0);
    mg.visitEnd();

    // static field init setup
    if (!existingClinit) {
      mg = classInfo.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
      mg.visitCode();
      ClinitHookAdapter.genClassInitCheck(mg, getClassName(), ci);
      mg.visitInsn(Opcodes.RETURN);
      mg.visitMaxs(3, 0);
      mg.visitEnd();
    }
  }
}
