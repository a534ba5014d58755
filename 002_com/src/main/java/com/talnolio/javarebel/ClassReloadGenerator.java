package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.talnolio.reload.MarkerContext;

/**
 * Writes the synthetic members that ClassReloadVisitor adds to a reloadable class at its end: the
 * _jr$init field fixups, the lazily made _jr$stt field state with its _jr$xAny/_jr$xAll views, the
 * _jr$$rebel_clinit body, the guarding static initializer, and the shared-state members of a class
 * whose superclass does not provide them.
 */
class ClassReloadGenerator {

  static final String REBEL_CLINIT_NAME = "_jr$$rebel_clinit";
  private static final String SHARED_FIELD_NAME = "_jr$shr";
  private static final String DUMMY_FIELD_NAME = "_jr$dummy";

  private final ClassReloadVisitor cls;
  private final ClassVisitor cv;

  ClassReloadGenerator(ClassReloadVisitor cls, ClassVisitor cv) {
    this.cls = cls;
    this.cv = cv;
  }

  private String getClassName() {
    return cls.getClassName();
  }

  private int getFieldCount() {
    return cls.getOwnerInfo().getFieldCount();
  }

  /**
   * _jr$init replays the recorded constructor initializers of the instance fields that the
   * previous version of the class did not have, each only when the runtime reports that the field
   * of this object still needs it, and marks the field state present afterwards. Nothing is
   * written for a first version, a class without instance fields, or when no field is new.
   */
  void emitFieldRedirects(List<MemberChange> changes, int maxStack, int maxLocals) {
    MarkerContext ctx = cls.getReloadContext();
    if (ctx == null || ctx.getParent() == null || getFieldCount() == 0 || changes == null || changes.isEmpty()) {
      return;
    }
    MarkerContext prev = ctx.getParent();
    ClassChange prevInfo = cls.getReloadRoot().getClassInfo(prev.mangleName(cls.getLoaderInfo().getPackagePath()));
    if (prevInfo == null) {
      return;
    }
    Set<MemberInfo2> newFields = new HashSet<MemberInfo2>();
    for (MemberInfo2 mi : cls.getOwnerInfo().getFields()) {
      if (prevInfo.getFields().findField(mi.getName(), mi.getDescriptor()) == null) {
        newFields.add(mi);
      }
    }
    if (newFields.isEmpty()) {
      return;
    }

    MethodVisitor mv = JrHookRefs.refInit(cv);
    mv.visitCode();
    // A superclass that is itself rewritten initializes its own new fields first.
    if (!cls.isPublic()) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      JrHookRefs.emitInitOwner(mv, cls.getSuperName());
    }
    // The class constant stays on the stack through the loop: each field DUPs it, the POP ends it.
    mv.visitLdcInsn(TypeDescriptor.getObjectType(getClassName()));
    for (MemberChange change : changes) {
      MemberInfo2 field = change.getMember();
      if (field == null || !newFields.contains(field)) {
        continue;
      }
      Label next = new Label();
      mv.visitInsn(Opcodes.DUP);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      BytecodeHelper.pushInt(mv, field.kind);
      BytecodeHelper.pushTypeConstant(mv, TypeDescriptor.getType(field.getDescriptor()));
      FieldStateEmitter.emitIsFieldInitNeeded(mv);
      mv.visitJumpInsn(Opcodes.IFEQ, next);
      change.getChanges().accept(mv);
      emitSetStatePresent(mv, field.kind);
      mv.visitLabel(next);
      mv.visitFrame(Opcodes.F_NEW, 1, new Object[] { getClassName() }, 1, new Object[] { ClassSetHolder.CLASS_NAME });
    }
    mv.visitInsn(Opcodes.POP);
    mv.visitInsn(Opcodes.RETURN);
    // Two more slots than the initializers need for the class constant and its copy.
    mv.visitMaxs(Math.max(maxStack, 5) + 2, Math.max(maxLocals, 2));
    mv.visitEnd();
  }

  /** this._jr$stti().setStatePresent(kind) */
  private void emitSetStatePresent(MethodVisitor mv, int kind) {
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    JrStaticHookRefs.emitStaticInitCall(mv, getClassName());
    BytecodeHelper.pushInt(mv, kind);
    FieldStateEmitter.emitSetStatePresent(mv);
  }

  /**
   * Declares the _jr$stt field and the private _jr$stti() that creates it on first use, sized to
   * the instance field count; an object made by its own constructor (its own origin) starts with
   * every field present. Nothing is written for a class without instance fields.
   */
  void emitStaticInitGuard() {
    if (getFieldCount() == 0) {
      return;
    }
    JrStaticHookRefs.invokeStaticInitHook(cv);
    MethodVisitor mv = JrStaticHookRefs.refStaticInitCall(cv);
    mv.visitCode();
    Label ready = new Label();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    JrStaticHookRefs.emitStaticGet(mv, getClassName());
    mv.visitJumpInsn(Opcodes.IFNONNULL, ready);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    BytecodeHelper.pushInt(mv, getFieldCount());
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    JrHookRefs.emitOriginCheck(mv);
    FieldStateEmitter.emitInitStatePresent(mv);
    JrStaticHookRefs.emitStaticPut(mv, getClassName());
    mv.visitLabel(ready);
    FrameArgs.emitSameFrame(mv);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    JrStaticHookRefs.emitStaticGet(mv, getClassName());
    mv.visitInsn(Opcodes.ARETURN);
    mv.visitMaxs(3, 1);
    mv.visitEnd();
  }

  /**
   * _jr$xAny (some field of this object is present) and _jr$xAll (all are), combined with the
   * superclass's answer when the superclass is a rewritten class. Nothing is written for a class
   * without instance fields, which keeps the inherited answers.
   */
  void emitStateAccessors() {
    if (getFieldCount() == 0) {
      return;
    }
    boolean superHooks = !cls.isPublic();

    MethodVisitor mv = JrHookRefs.refExtAny(cv);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    JrStaticHookRefs.emitStaticInitCall(mv, getClassName());
    FieldStateEmitter.emitHasAnyState(mv);
    if (superHooks) {
      Label askSuper = new Label();
      mv.visitJumpInsn(Opcodes.IFEQ, askSuper);
      mv.visitInsn(Opcodes.ICONST_1);
      mv.visitInsn(Opcodes.IRETURN);
      mv.visitLabel(askSuper);
      FrameArgs.emitSameFrame(mv);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      JrHookRefs.emitExtAnyOwner(mv, cls.getSuperName());
    }
    mv.visitInsn(Opcodes.IRETURN);
    mv.visitMaxs(2, 1);
    mv.visitEnd();

    mv = JrHookRefs.refExtAll(cv);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    JrStaticHookRefs.emitStaticInitCall(mv, getClassName());
    BytecodeHelper.pushInt(mv, getFieldCount());
    FieldStateEmitter.emitHasAllState(mv);
    if (superHooks) {
      Label askSuper = new Label();
      mv.visitJumpInsn(Opcodes.IFNE, askSuper);
      mv.visitInsn(Opcodes.ICONST_0);
      mv.visitInsn(Opcodes.IRETURN);
      mv.visitLabel(askSuper);
      FrameArgs.emitSameFrame(mv);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      JrHookRefs.emitExtAllOwner(mv, cls.getSuperName());
    }
    mv.visitInsn(Opcodes.IRETURN);
    mv.visitMaxs(2, 1);
    mv.visitEnd();
  }

  /**
   * The original static initializer body, kept by StaticInitRewriter, becomes the private static
   * _jr$$rebel_clinit that the generated static initializer calls; its stores to the class's static
   * final fields become reflective puts.
   */
  void emitRebelClinit(StaticInitRewriter body) {
    MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, REBEL_CLINIT_NAME, "()V", null, null);
    body.accept(new HookingMethodVisitor(new StaticFieldWriteRewriter(mv, cls), cls));
  }

  /**
   * The static initializer first reports the class to the runtime. Under CHECK, a class the
   * runtime reports as reloaded runs only ajc$preClinit and the _jr$$iniF fixups of its changed
   * static fields; otherwise, and always under ALWAYS, the original body runs. The method is
   * written to the kept downstream visitor of the visited static initializer, or created.
   */
  void emitClinit(MethodVisitor mv, StaticInitRewriter body) {
    if (mv == null) {
      mv = cv.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "<clinit>", "()V", null, null);
    }
    mv.visitCode();
    mv.visitLdcInsn(TypeDescriptor.getObjectType(getClassName()));
    ClassInitEmitter.emitClassInit(mv);
    if (cls.getCheckMode() == ReInitMode.ALWAYS) {
      mv.visitInsn(Opcodes.POP);
    } else {
      Label regular = new Label();
      mv.visitJumpInsn(Opcodes.IFEQ, regular);
      if (cls.hasAjcPreClinit()) {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, getClassName(), "ajc$preClinit", "()V", false);
      }
      if (cls.hasStaticChanges()) {
        JrStaticHookRefs.emitStaticInit(mv, getClassName());
      }
      mv.visitInsn(Opcodes.RETURN);
      mv.visitLabel(regular);
      FrameArgs.emitSameFrame(mv);
    }
    if (body != null) {
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, getClassName(), REBEL_CLINIT_NAME, "()V", false);
    }
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(3, 0);
    mv.visitEnd();
  }

  /**
   * The private transient _jr$shr field with _jr$gShr, _jr$sShr (sets it once, returns the kept
   * value) and _jr$xShr (clears it), as SharedStateObject has them.
   */
  void emitShrField() {
    emitShrField(cv, getClassName());
  }

  /** Also used for the replacement dummies of ReplacementClassGenerator. */
  static void emitShrField(ClassVisitor cv, String className) {
    String desc = ClassSetHolder.SHARED_ORIGIN_DESC;
    cv.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC, SHARED_FIELD_NAME, desc, null, null).visitEnd();

    MethodVisitor mv = JrHookRefs.refGetShared(cv);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, className, SHARED_FIELD_NAME, desc);
    mv.visitInsn(Opcodes.ARETURN);
    mv.visitMaxs(1, 1);
    mv.visitEnd();

    mv = JrHookRefs.refSetShared(cv);
    mv.visitCode();
    Label set = new Label();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, className, SHARED_FIELD_NAME, desc);
    mv.visitJumpInsn(Opcodes.IFNONNULL, set);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitFieldInsn(Opcodes.PUTFIELD, className, SHARED_FIELD_NAME, desc);
    mv.visitLabel(set);
    FrameArgs.emitSameFrame(mv);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, className, SHARED_FIELD_NAME, desc);
    mv.visitInsn(Opcodes.ARETURN);
    mv.visitMaxs(2, 2);
    mv.visitEnd();

    mv = JrHookRefs.refClearShared(cv);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitInsn(Opcodes.ACONST_NULL);
    mv.visitFieldInsn(Opcodes.PUTFIELD, className, SHARED_FIELD_NAME, desc);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(2, 1);
    mv.visitEnd();
  }

  /** _jr$iUpd answers true: the object belongs to an updateable class. */
  void emitBooleanGetter() {
    MethodVisitor mv = JrHookRefs.refUpdateCheck(cv);
    mv.visitCode();
    mv.visitInsn(Opcodes.ICONST_1);
    mv.visitInsn(Opcodes.IRETURN);
    mv.visitMaxs(1, 1);
    mv.visitEnd();
  }

  /** The _jr$dummy flag with _jr$iDum (reads it) and _jr$sDum (sets it). */
  void emitDummyField() {
    cv.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC, DUMMY_FIELD_NAME, "Z", null, null).visitEnd();

    MethodVisitor mv = JrHookRefs.refIsDummy(cv);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, getClassName(), DUMMY_FIELD_NAME, "Z");
    mv.visitInsn(Opcodes.IRETURN);
    mv.visitMaxs(1, 1);
    mv.visitEnd();

    mv = JrHookRefs.refSetDummy(cv);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitInsn(Opcodes.ICONST_1);
    mv.visitFieldInsn(Opcodes.PUTFIELD, getClassName(), DUMMY_FIELD_NAME, "Z");
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(2, 1);
    mv.visitEnd();
  }
}
