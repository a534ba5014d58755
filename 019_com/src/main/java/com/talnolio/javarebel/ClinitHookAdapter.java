/*
 * Rewrites a class initializer so that a generated check runs first and may return early, while
 * recording each self-contained static field assignment as a replayable piece. Instructions feed
 * into the current piece only when three conditions hold: the piece started on an empty operand
 * stack model, no forward branch target or try region label is still pending, and no
 * local-variable, jump, switch, void call, POP, monitor, throw or return instruction has appeared.
 * Any of those discards the piece. A PUTSTATIC to this class that leaves just the stored value on
 * the stack closes the piece into entries. At visitEnd, pieces for fields the parent version
 * lacks, or that are replaceable, are replayed into a generated static-init helper, which
 * genReloadCheck can call.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

import java.util.Iterator;

/**
 * Method adapter that records static field initializer pieces and
 * generates the class initializer hooks.
 */
public class ClinitHookAdapter extends LocalShiftAdapter {

  /**
   * Downstream visitor: pendingFor and finishPiece read its stack model, and the injected check
   * and enum transfer are written straight to it, so they are never recorded as pieces.
   */
  private MethodVisitor mg;
  private String className;
  private ReloadableClassRewriter rebelClass;
  /**
   * Taken from the enumTransfer argument; when set, every exit instruction is preceded by the enum
   * transfer call.
   */
  private boolean needsStaticInit;
  /**
   * When set, visitEnd builds no static-init helper at all.
   */
  private final boolean skipInit;

  ClinitHookAdapter(MethodVisitor mg, String className, ReloadableClassRewriter rebelClass,
      boolean enumTransfer, boolean skipInit) {
    super(mg, rebelClass);
    this.mg = mg;
    this.className = className;
    this.rebelClass = rebelClass;
    this.needsStaticInit = enumTransfer;
    this.skipInit = skipInit;
  }

  /**
   * Emits the reload check of the class initializer hook.
   *
   * @param mg current emitter
   * @param className
   * @param rebelClass
   * @param checkProxy the className points to a Proxy class
   * @param callIniF set <code>true</code> if the static init helper needs to be called
   * @param callPreClinit set to <code>true</code> if <code>ajc$preClinit</code> needs to be called
   * @param callClassUpdated set to <code>true</code> to call <code>javeleon$$classUpdated</code>
   * @param callRebelReload set to <code>true</code> to call <code>__rebelReload</code> otherwise
   */
  public static void genReloadCheck(MethodVisitor mg, String className, ReloadableClassRewriter rebelClass,
      boolean checkProxy, boolean callIniF, boolean callPreClinit,
      boolean callClassUpdated, boolean callRebelReload) {
    // initial check
    Label reloadCheckStart = new Label();
    // Pushes the class and the constructor counter, creates the metadata object and stores it for
    // this class, then registers the class; a null registration result jumps straight to the final
    // decision at reloadCheckStart.
    mg.visitLdcInsn(TypeDescriptor.getObjectType(className));
    ReflectionRewriter.pushInt(mg, rebelClass.getConstructorCounter());
    MetaEmitter.emitNewMeta(mg);
    StaticFieldCalls.emitMtaPut(mg, className);

    mg.visitLdcInsn(TypeDescriptor.getObjectType(className));
    ModuleRegistryEmitter.emitRegister(mg);

    mg.visitJumpInsn(Opcodes.IFNULL, reloadCheckStart);
    // A proxy class whose target name carries the marker returns false at once; a proxy check that
    // does not match falls through to reloadCheckStart.
    if (checkProxy && className.contains("$Proxy") && rebelClass.getTargetName().contains("$$M$_jr_")) {
      mg.visitInsn(Opcodes.ICONST_0);
      mg.visitInsn(Opcodes.IRETURN);
    }
    // Applies only to non-proxy checks of classes that are not stripped: a zero from
    // hasOtherVersion falls through to reloadCheckStart, otherwise the requested hooks run and
    // false is returned.
    if (!checkProxy && !rebelClass.isStripped()) {
      mg.visitLdcInsn(TypeDescriptor.getObjectType(className));

      ModuleRegistryEmitter.emitHasOtherVersion(mg);
      mg.visitJumpInsn(Opcodes.IFEQ, reloadCheckStart);

      if (callIniF) {
        StaticFieldCalls.emitIniFCall(mg, className);
      }

      if (callPreClinit) {
        mg.visitMethodInsn(Opcodes.INVOKESTATIC, className, "ajc$preClinit", "()V");
      }

      // call the userspace reload method if needed
      if (callClassUpdated) {
        // When both flags are set, only javeleon$$classUpdated is called.
        mg.visitMethodInsn(Opcodes.INVOKESTATIC, className,
            "javeleon$$classUpdated", "()V");
      } else if (callRebelReload) {
        mg.visitMethodInsn(Opcodes.INVOKESTATIC, className, "__rebelReload", "()V");
      }

      // return false
      mg.visitInsn(Opcodes.ICONST_0);
      mg.visitInsn(Opcodes.IRETURN);
    }
    mg.visitLabel(reloadCheckStart);

    // Common landing point: classes with a rebel reload method get their special proxy state
    // copied and return false; all others return true.
    if (rebelClass.hasRebelReload()) {
      BytecodeEmitHelper.emitPushClassConstant(mg, className);
      ProxyStateEmitter.emitCopySpecialProxyState(mg);

      // return false
      mg.visitInsn(Opcodes.ICONST_0);
      mg.visitInsn(Opcodes.IRETURN);
    } else {
      mg.visitInsn(Opcodes.ICONST_1);
      mg.visitInsn(Opcodes.IRETURN);
    }
  }

  /**
   * Emitted at the start of a class initializer: reassigns constant static fields through
   * genStaticFieldInitsHelper, then calls the class-init hook and returns when it leaves zero, so
   * the original body runs only on a nonzero result.
   */
  static void genClassInitCheck(MethodVisitor mg, String className, ReloadableClassRewriter rebelClass) {
      // initialize local state before checked initializations
      Label end = new Label();
      genStaticFieldInitsHelper(mg, rebelClass);
      StaticFieldCalls.emitClinitCall(mg, className);
      mg.visitJumpInsn(Opcodes.IFNE, end);
      mg.visitInsn(Opcodes.RETURN);
      mg.visitLabel(end);
  }

  @Override
  protected void onExitInsn(int opcode) {
    // Before each exit instruction handled by the superclass, the class constant is pushed and
    // handed to the enum transfer emitter.
    if (needsStaticInit) {
      mg.visitLdcInsn(TypeDescriptor.getObjectType(className));
      EnumInitEmitter.emitClInitEnumTransfer(mg);
    }
    super.onExitInsn(opcode);
  }

  @Override
  public void visitEnd() {
    // The helper is considered only when static members exist and the source info has a parent; in
    // every other case visitEnd just passes on.
    if (!skipInit && rebelClass.getMembers().staticCount() > 0) {
      ModuleRef currentRef = rebelClass.getSourceInfo();
      if (currentRef != null) {
        ModuleRef parentRef = currentRef.getParent();
        if (parentRef != null) {
          MemberTable parentRegistry = currentRef
              .getRegistry().findMembers(parentRef.getModuleName(rebelClass.getClassName()));
          // Created lazily, so no helper method is added when every piece is skipped.
          MethodVisitor initMethod = null;

          // Example: static int LIMIT = 10 is recorded as BIPUSH 10, PUTSTATIC LIMIT and is
          // replayed only if LIMIT is new in this version or replaceable.
          for (RecordedPiece pieced : entries) {
            // With no parent member table, parentInfo stays null and every recorded piece is
            // replayed.
            MemberInfo parentInfo = parentRegistry != null ? parentRegistry.findStaticMember(pieced.getName(), pieced.getDescriptor()) : null;
            MemberInfo currentInfo = rebelClass.getMembers().findStaticMember(pieced.getName(), pieced.getDescriptor());

            // fields already known to the parent version are initialized only if replaceable
            if (parentInfo != null && !currentInfo.isReplaceable()) {
              continue;
            }

            if (initMethod == null) {
              initMethod = new InterceptingMethodAdapter(StaticFieldCalls.newIniFMethod(rebelClass.getClassWriter()), rebelClass);
              initMethod.visitCode();
            }
            pieced.replayTo(initMethod);
          }
          // The helper is closed with fixed limits of 20 stack slots and 1 local, and the class
          // rewriter is set to force a reload.
          if (initMethod != null) {
            initMethod.visitInsn(Opcodes.RETURN);
            initMethod.visitMaxs(20, 1);
            initMethod.visitEnd();
            rebelClass.setForceReload(true);
          }
        }
      }
    }
    // always proceed
    super.visitEnd();
  }

  @Override
  protected void afterVisitCode() {
    // Injects the genClassInitCheck code through mg, bypassing this adapter's piece recording.
    genClassInitCheck(mg, className, rebelClass);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Raises the stack limit to at least 3, so an initializer that declared 1 is given 3, leaving
    // room for the injected code.
    super.visitMaxs(Math.max(maxStack, 3), maxLocals);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // PUTFIELD discards the piece. Every other field instruction is recorded: GETSTATIC and
    // GETFIELD may start a piece, while PUTSTATIC only continues one.
    if (opcode == Opcodes.PUTFIELD) {
      flushPending();
    } else {
      pendingFor(opcode != Opcodes.PUTSTATIC).visitFieldInsn(opcode, owner, name, desc);
    }
    // A PUTSTATIC always ends the piece, whether or not the piece is kept.
    if (opcode == Opcodes.PUTSTATIC) {
      finishPiece(owner, name, desc);
    }
    // The call rewriter may replace the field access; when it does, the original instruction is
    // not passed on.
    if (rebelClass.getCallRewriter().rewriteMethodCall(mg, opcode, owner, name, desc)) {
      return;
    }
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    // NEW may start a piece; CHECKCAST, ANEWARRAY and INSTANCEOF only continue one.
    pendingFor(opcode == Opcodes.NEW).visitTypeInsn(opcode, type);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    // IINC changes a local, so the piece is dropped; pieces never depend on initializer locals.
    flushPending();
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    // The listed opcodes discard the piece; any other zero-operand instruction, such as ICONST_1
    // or DUP, may start or continue one.
    if (opcode == Opcodes.MONITORENTER || opcode == Opcodes.MONITOREXIT
        || opcode == Opcodes.POP
        || opcode == Opcodes.POP2
        || opcode == Opcodes.ATHROW
        || opcode == Opcodes.RETURN
        ) {
      // these end the current piece
      flushPending();
    } else {
      pendingFor(true).visitInsn(opcode);
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    // BIPUSH and SIPUSH may start a piece; NEWARRAY needs a length already on the stack, so it
    // only continues one.
    pendingFor(opcode != Opcodes.NEWARRAY).visitIntInsn(opcode, operand);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    // A branch drops the piece and turns recording off; targets not yet seen become pending, so
    // recording resumes only after all of them are passed.
    flushPending();
    reachable = false;
    if (!visitedLabels.contains(label)) {
      pendingLabels.add(label);
    }
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    // Example: after IFEQ L1 and GOTO L2, reaching L1 still leaves L2 pending, so recording stays
    // off until L2.
    visitedLabels.add(label);
    for (Iterator<Label> i = pendingLabels.iterator(); i.hasNext(); ) {
      Label pending = i.next();
      if (pending.equals(label)) {
        i.remove();
      }
    }
    reachable = pendingLabels.isEmpty();
    // Labels never start a piece, but they are kept inside a piece that is already open.
    pendingFor(false).visitLabel(label);
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    // A constant load may start a piece.
    pendingFor(true).visitLdcInsn(cst);
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitTableSwitch(int min, int max, Label dflt, Label... labels) {
    flushPending();
    reachable = false;
    // Every case target and the default not yet visited must be passed before recording resumes.
    for (Label label : labels) {
      if (!visitedLabels.contains(label)) {
        pendingLabels.add(label);
      }
    }
    if (!visitedLabels.contains(dflt)) {
      pendingLabels.add(dflt);
    }
    super.visitTableSwitch(min, max, dflt, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (desc.endsWith(")V") && !name.equals("<init>")) {
      // A void call other than a constructor leaves nothing to store, so the piece is dropped.
      flushPending();
    } else {
      // Calls that return a value, and constructors, are recorded; only INVOKESTATIC may start a
      // piece, since the others need a receiver already on the stack.
      pendingFor(opcode == Opcodes.INVOKESTATIC).visitMethodInsn(opcode, owner, name, desc);
    }
    super.visitMethodInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    // Needs dimension counts on the stack, so it only continues a piece.
    pendingFor(false).visitMultiANewArrayInsn(desc, dims);
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitLookupSwitch(Label dflt, int[] keys, Label[] labels) {
    flushPending();
    reachable = false;
    for (Label label : labels) {
      if (!visitedLabels.contains(label)) {
        pendingLabels.add(label);
      }
    }
    if (!visitedLabels.contains(dflt)) {
      pendingLabels.add(dflt);
    }
    super.visitLookupSwitch(dflt, keys, labels);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    // Local variable access drops the piece.
    flushPending();
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // Protected ranges and handlers count as pending labels, so code inside a try region is not
    // recorded until all three labels have been visited.
    if (!visitedLabels.contains(start)) {
      pendingLabels.add(start);
    }
    if (!visitedLabels.contains(end)) {
      pendingLabels.add(end);
    }
    if (!visitedLabels.contains(handler)) {
      pendingLabels.add(handler);
    }
    super.visitTryCatchBlock(start, end, handler, type);
  }

  /**
   * Closed pieces, in the order their PUTSTATIC was seen; visitEnd replays them.
   */
  private ArrayList<RecordedPiece> entries = new ArrayList<>();
  private RecordedPiece pendingPiece = null;
  /**
   * Sink for instructions outside any recordable piece; it is never replayed.
   */
  private RecordedPiece defaultPiece = new RecordedPiece();
  /**
   * False from a branch or switch until every pending label has been visited.
   */
  private boolean reachable = true;
  private HashSetBase<Label> visitedLabels = new HashSetBase<>();
  private HashSetBase<Label> pendingLabels = new HashSetBase<>();

  /**
   * Returns the piece to record into. An instruction that may start a piece, seen on an empty
   * stack model, opens a fresh piece and discards any previous one. The piece is used only while
   * reachable and, for an instruction that cannot start a piece, only if it already holds
   * something; otherwise defaultPiece absorbs the call. With a null stack model no piece is ever
   * opened.
   */
  private RecordedPiece pendingFor(boolean start) {
    if (mg.stack != null && mg.stack.isEmpty() && start) {
      pendingPiece = new RecordedPiece();
    }
    if (pendingPiece != null && reachable && !(!start && pendingPiece.isEmpty())) {
      return pendingPiece;
    } else {
      return defaultPiece;
    }
  }

  /**
   * Keeps the piece only for a store into this class's own field; stores into another class's
   * statics are dropped.
   */
  private void finishPiece(String owner, String name, String desc) {
    if (pendingPiece != null && reachable) {
      if (owner.equals(rebelClass.getClassName())) {
        // Example: a long or double takes 2 slots, so static long T = 5L is kept only if the model
        // shows exactly 2 entries before the PUTSTATIC.
        int argw = desc.equals("D") || desc.equals("J") ? 2 : 1;
        // the stored value must be the only thing on the stack
        if (mg.stack != null && mg.stack.size() == argw) {
          pendingPiece.setMemberInfo(owner, name, desc);
          entries.add(pendingPiece);
        }
      }
    }
    pendingPiece = null;
  }

  private void flushPending() {
    pendingPiece = null;
  }

  private static void genStaticFieldInitsHelper(MethodVisitor mg, ReloadableClassRewriter rebelClass) {
    // Skipped while ReloadComparator.BeforeReload is set. Each static member with a constant
    // value, except _jr$ names and serialVersionUID, is passed to emitSetStaticValue by class and
    // name, then assigned its constant; Integer constants go through pushInt, all others through
    // LDC.
    if (!ReloadComparator.BeforeReload) {
      for (MemberInfo info : rebelClass.getMembers().getStaticMembers()) {
        String fieldName = info.memberName;
        Object fieldValue = info.data;
        if (fieldValue != null && !fieldName.startsWith("_jr$") && !fieldName.equals("serialVersionUID")) {
          BytecodeEmitHelper.emitPushTypeOf(mg, TypeDescriptor.getObjectType(rebelClass.getClassName()));
          BytecodeEmitHelper.emitLdcString(mg, fieldName);
          StaticFieldEmitter.emitSetStaticValue(mg);
          if (fieldValue instanceof Integer) {
            ReflectionRewriter.pushInt(mg, ((Integer) fieldValue).intValue());
          } else {
            mg.visitLdcInsn(fieldValue);
          }
          mg.visitFieldInsn(Opcodes.PUTSTATIC, rebelClass.getClassName(), fieldName, info.descriptor);
        }
      }
    }
  }
}
