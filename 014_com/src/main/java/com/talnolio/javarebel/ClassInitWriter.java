/*
 * Emits the synthetic members a reloadable class needs, writing straight to the ClassVisitor it
 * was built with. It reads the class name, field counts and loader state from a
 * ReloadableClassRewriter. Each write method stands alone and the caller picks which to run;
 * several of them do nothing for a class without instance fields. writeReturnObject adds the
 * lazily created state array, and writeRebelInit reads it through that accessor.
 * writeReferenceFixups builds an initializer for instance fields the parent module's version
 * lacks, and writeClinit puts a reload check at the start of the static initializer.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.Set;

/**
 * Writes out the special methods necessary for dynamic reloading to the class file if so required.
 */
public class ClassInitWriter {
  private final ClassVisitor classWriter;
  private final ReloadableClassRewriter reloadableClass;
  /**
   * Raised once for each field initializer emitted by writeReferenceFixups and never reset.
   */
  private int insertedCount;

  public ClassInitWriter(ReloadableClassRewriter reloadableClass, ClassVisitor cw) {
    this.reloadableClass = reloadableClass;
    this.classWriter = cw;
  }

  private String getClassName() {
    return reloadableClass.getInternalName();
  }

  public int getInsertedCount() {
    return insertedCount;
  }

  /**
   * Emitted only when the class has instance fields, the same condition under which
   * writeReturnObject adds the stti accessor used here. It loads the state array and asks
   * FieldStateCalls whether any state is present.
   */
  void writeRebelInit() {
    if (this.reloadableClass.getInfoMethods().instanceFieldCount() > 0) {
      MethodVisitor mv = ReloadHookEmitter.newAnyCrossMethod(classWriter);
      mv.visitCode();

      mv.visitVarInsn(Opcodes.ALOAD, 0);
      MtaFieldEmitter.invokeStti(mv, getClassName());
      FieldStateCalls.emitHasAnyState(mv);

      // For classes that cannot be transformed, a non-zero check result returns 1 at once.
      // emitIfEqZero branches to jlOffLabel, which returns what invokeAnyCrossOn leaves for the
      // original class name. Transformable classes return the check result directly.
      if (!this.reloadableClass.isTransformable()) {

        Label jlOffLabel = new Label();
        BytecodeEmitter.emitIfEqZero(mv, jlOffLabel);

        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitLabel(jlOffLabel);

        BootstrapArgs.emitSingleArg(mv, getClassName());
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        ReloadHookEmitter.invokeAnyCrossOn(mv, this.reloadableClass.getOriginalName());
      }

      mv.visitInsn(Opcodes.IRETURN);
      mv.visitMaxs(4, 3);
      mv.visitEnd();
    }
  }

  /**
   * Written unconditionally; its body is only the value pushed by BytecodeEmitter.returnOne,
   * followed by a return.
   */
  void writeVoidReturn() {
    MethodVisitor mv = ReloadHookEmitter.newUpdateFlagMethod(classWriter);
    mv.visitCode();
    BytecodeEmitter.returnOne(mv);
    mv.visitMaxs(1, 1);
    mv.visitEnd();
  }

  /**
   * Writes the accessor that lazily creates and returns the state field.
   */
  void writeReturnObject() {
    // No instance fields means no state array, so neither the field nor its accessor is added.
    if (this.reloadableClass.getInfoMethods().instanceFieldCount() == 0) {
      return;
    }
    MtaFieldEmitter.addSttField(classWriter);
    Label targetLabel = new Label();
    MethodVisitor mv = MtaFieldEmitter.newSttiMethod(classWriter);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);

    // If the field already holds an array the creation is skipped. Otherwise an array is built
    // through emitInitStateArray from the instance field count and this, then stored. For example,
    // a class with 3 instance fields passes 3.
    MtaFieldEmitter.getStt(mv, getClassName());
    mv.visitJumpInsn(Opcodes.IFNONNULL, targetLabel);

    mv.visitVarInsn(Opcodes.ALOAD, 0);

    BytecodeRewriter.pushInt(mv, this.reloadableClass.getInfoMethods().instanceFieldCount());
    mv.visitVarInsn(Opcodes.ALOAD, 0);

    FieldStateCalls.emitInitStateArray(mv);

    MtaFieldEmitter.setStt(mv, getClassName());
    // Both paths join here and read the field again, so the caller always gets the stored array.
    mv.visitLabel(targetLabel);

    BootstrapArgs.emitSingleArg(mv, getClassName());

    mv.visitVarInsn(Opcodes.ALOAD, 0);
    MtaFieldEmitter.getStt(mv, getClassName());

    mv.visitInsn(Opcodes.ARETURN);

    mv.visitMaxs(3, 1);
    mv.visitEnd();
  }

  /**
   * Adds the private transient synthetic field _jr$shr, a setter that stores argument 1 into it
   * and a getter that returns it.
   */
  void writeSharedField() {
    String rbFieldDescriptor = ClassNameConstants.fieldDescriptor;

    FieldVisitor fv = classWriter.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, "_jr$shr", rbFieldDescriptor, null, null);
    fv.visitEnd();

    MethodVisitor mv = ReloadHookEmitter.newSetSharedMethod(classWriter);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitFieldInsn(Opcodes.PUTFIELD, getClassName(), "_jr$shr", rbFieldDescriptor);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(2, 2);
    mv.visitEnd();

    mv = ReloadHookEmitter.newGetSharedMethod(classWriter);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, getClassName(), "_jr$shr", rbFieldDescriptor);
    mv.visitInsn(Opcodes.ARETURN);
    mv.visitMaxs(1, 1);
    mv.visitEnd();
  }

  /**
   * When hasRebelReload is set the method returns the constant 1. Otherwise it XORs the boolean
   * with 1, so a true flag returns 0 and a false flag returns 1.
   */
  void writeIsRelCheck() {
    MethodVisitor mv = ReloadHookEmitter.newGetFieldOriginalMethod(classWriter);
    mv.visitCode();
    if (reloadableClass.hasRebelReload()) {
      mv.visitInsn(Opcodes.ICONST_1);
    } else {
      // negates the _jr$isRel flag of the class object
      mv.visitLdcInsn(TypeDescriptor.getObjectType(this.getClassName()));
      mv.visitFieldInsn(Opcodes.GETFIELD, ClassNameConstants.className, "_jr$isRel", "Z");
      mv.visitInsn(Opcodes.ICONST_1);
      mv.visitInsn(Opcodes.IXOR);
    }
    mv.visitInsn(Opcodes.IRETURN);
    mv.visitMaxs(2, 1);
    mv.visitEnd();
  }

  /**
   * Writes the initialization of static fields that the original class version does not have.
   */
  void writeReferenceFixups(List<MemberEntries> clinitEntries, int clinitMaxStack, int clinitMaxLocals) {
    // Only a non-primary loader state, with instance fields and at least one recorded clinit
    // entry, gets this method.
    if (reloadableClass.getLoaderState() == null || reloadableClass.getLoaderState().isPrimary() ||
      reloadableClass.getInfoMethods().instanceFieldCount() == 0 || clinitEntries == null || clinitEntries.isEmpty()) {
      return;
    }

    Set liveFields = new HashSetBase();
    // The baseline is the parent module's copy of the class, looked up by its mangled name. If
    // that copy is absent nothing is written.
    Module origState = reloadableClass.getLoaderState().getParent();
    String className = origState.mangleName(getClassName());
    ClassInfo originalSpec = origState.getContainer().getSourceForName(className);
    if (originalSpec == null) {
      return;
    }
    // liveFields holds each instance field of this version that the baseline lacks by name and
    // descriptor. If none are new, no method is emitted.
    for (FieldInfo info : reloadableClass.getInfoMethods().getInstanceFields()) {
      FieldInfo spec = originalSpec.findInstanceField(info.getName(), info.getDescriptor());
      if (spec == null) {
        liveFields.add(info);
      }
    }
    if (liveFields.isEmpty()) {
      return;
    }

    // The method first calls the init hook of the original class on this. It then keeps this
    // class's Class constant on the stack for the whole loop: each field DUPs it, and the final
    // POP removes it.
    MethodVisitor mv = ReloadHookEmitter.newInitMethod(classWriter);
    mv.visitCode();

    BytecodeEmitter.pushThis(mv);

    ReloadHookEmitter.invokeInitOn(mv, reloadableClass.getOriginalName());

    {
      BytecodeEmitter.pushClassConstantOf(mv, TypeDescriptor.getObjectType(this.reloadableClass.getInternalName()));
    }

    for (final MemberEntries me : clinitEntries) {
      // Clinit entries for fields the baseline already has are skipped.
      if (!liveFields.contains(me.getMember())) {
        continue;
      }

      insertedCount++;

      Label lActualStore = new Label();
      // For each new field, the DUPed Class, this, the class name, the field index and the field
      // type are pushed for emitIsFieldInitNeeded. A zero result jumps to lActualStore; otherwise
      // the recorded clinit instructions compute the value, which is stored into the state array
      // at that index.
      mv.visitInsn(Opcodes.DUP);

      BytecodeEmitter.pushThis(mv);

      BytecodeEmitter.pushString(mv, this.getClassName());
      BytecodeRewriter.pushInt(mv, me.getMember().index);
      BytecodeRewriter.pushClassConstant(mv, TypeDescriptor.getType(me.getMember().getDescriptor()));

      FieldStateCalls.emitIsFieldInitNeeded(mv);
      mv.visitJumpInsn(Opcodes.IFEQ, lActualStore);

      for (final DeferredInsn deferredInsn : me.getEntries()) {
        deferredInsn.emit(mv);
      }

      mv.visitVarInsn(Opcodes.ALOAD, 0);
      MtaFieldEmitter.storeSttElement(mv, this.getClassName(), me.getMember().index, true);

      mv.visitLabel(lActualStore);

      // A full frame is declared at every join: locals hold only this and the stack holds only the
      // Class constant, matching both the skip path and the store path.
      mv.visitFrame(Opcodes.F_NEW, 1,
              new Object[]{reloadableClass.getInternalName()},
              1, new Object[]{"java/lang/Class"}
      );
    }

    mv.visitInsn(Opcodes.POP);

    mv.visitInsn(Opcodes.RETURN);

    // Max stack is the original clinit's, at least 5, plus 2, so 3 gives 7 and 9 gives 11. Max
    // locals is at least 2.
    mv.visitMaxs(Math.max(clinitMaxStack, 5) + 2, Math.max(clinitMaxLocals, 2));
    mv.visitEnd();
  }

  void writeClinit(boolean sameAsLast, boolean isParentAnAspect, boolean rebelMarked, MethodVisitor mv, boolean hasReload, boolean entityMark, ReloadableClassRewriter aReloadable) {
    // With no existing initializer and a rebelMarked class nothing is written. With no initializer
    // otherwise, a synthetic static <clinit> is created.
    if (mv == null && rebelMarked) {
      return;
    }

    if (mv == null) {
      mv = classWriter.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "<clinit>", "()V", null, null);
    }

    Label regularReload = new Label();

    mv.visitCode();
    {
      mv.visitLdcInsn(TypeDescriptor.getObjectType(aReloadable.getInternalName()));

      // emitClassInit gets the Class constant. When sameAsLast, its result is dropped and the
      // normal body follows. Otherwise a zero result jumps to regularReload.
      ClassRegistryCalls.emitClassInit(mv);
      if (sameAsLast) {
        mv.visitInsn(Opcodes.POP);
      } else {
        mv.visitJumpInsn(Opcodes.IFEQ, regularReload);

        // On a non-zero result the enabled hooks run in this order before returning early: copy
        // proxy state, init flag, ajc$preClinit and __rebelReload.
        if (aReloadable.getSuperReload()) {
          mv.visitLdcInsn(TypeDescriptor.getObjectType(aReloadable.getInternalName()));

          ProxyStateCalls.emitCopySpecialProxyState(mv);
        }
        if (entityMark) {
          MtaFieldEmitter.invokeInitFlag(mv, aReloadable.getInternalName());
        }
        if (isParentAnAspect) {
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, aReloadable.getInternalName(), "ajc$preClinit", "()V", false);
        }
        if (hasReload) {
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, aReloadable.getInternalName(), "__rebelReload", "()V", false);
        }
        mv.visitInsn(Opcodes.RETURN);

        mv.visitLabel(regularReload);

        BootstrapArgs.emitNoArgs(mv);
      }
    }

    // rebelMarked classes call _jr$$rebel_clinit on every path that reaches this point.
    if (rebelMarked) {
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, aReloadable.getInternalName(), "_jr$$rebel_clinit", "()V", false);

    }

    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(3, 0);
    // visitEnd is called on mv here, so nothing more may be written to it afterwards.
    mv.visitEnd();
  }
}
