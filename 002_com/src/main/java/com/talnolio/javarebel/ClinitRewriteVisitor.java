package com.talnolio.javarebel;

import java.util.ArrayList;

/**
 * Before the first RETURN or ATHROW, instructions go only to the trackers and reach the delegate
 * only by replay. Segments end at a PUTSTATIC of this class.
 */
class ClinitRewriteVisitor extends MethodVisitor {
  private final ClassReloadVisitor classInfo;

  ClinitRewriteVisitor(MethodVisitor delegate, ClassReloadVisitor classInfo) {
    super(Opcodes.ASM9, delegate);
    this.classInfo = classInfo;
  }

  @Override
  public void visitCode() {
    super.visitCode();

    // The class-init hook is emitted before any original instruction.
    mv.visitLdcInsn(TypeDescriptor.getObjectType(classInfo.getClassName()));
    ClassInitEmitter.emitClassInit(mv);
  }

  // make sure, that while tracking init operations, both ends of filed assign operation (current class - other class ref)
  // are accounted inside one Init object

  private boolean hasReturned = false;

  @Override
  public void visitFieldInsn(int opcode, String owner, String field, String descr) {
    if (hasReturned) {
      super.visitFieldInsn(opcode, owner, field, descr);
      return;
    }

    // PUTSTATIC never starts a segment, and only stores to this class's own fields close one.
    selectInit(opcode != Opcodes.PUTSTATIC).visitFieldInsn(opcode, owner, field, descr);

    if (opcode == Opcodes.PUTSTATIC && owner.equals(classInfo.getClassName())) {
      recordInit(classInfo.getLoaderInfo(), field, descr);
    }
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (hasReturned) {
      super.visitTypeInsn(opcode, type);
      return;
    }

    selectInit(opcode == Opcodes.NEW).visitTypeInsn(opcode, type);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    if (hasReturned) {
      super.visitIincInsn(var, increment);
      return;
    }

    selectInit(false).visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    if (hasReturned) {
      super.visitInsn(opcode);
      return;
    }

    selectInit(true).visitInsn(opcode);

    switch (opcode) {
      case Opcodes.RETURN:
      case Opcodes.ATHROW:
        Label easterEgg = new Label();
        // The label is bound only if the changed check was emitted.
        if (classInfo.getReloader().insertRelCheck(mv, easterEgg)) {
          mv.visitLabel(easterEgg);
          FrameArgs.emitSameFrame(mv);
        }

        // augment the original clinit of changed classes
        for (BufferedClassVisitor init : fieldInits) {

          // Before the first reload every segment is replayed unconditionally. Afterwards only
          // resolved segments are replayed, and only when the init check passes; unresolved
          // segments are dropped.
          if (classInfo.isBeforeReload()) {
            init.accept(mv);
          } else {
            // for non-changed classes, only initialize if required
            MemberInfo2 m = init.getResolvedMember();
            if (m != null) {
              // 0. push class to set
              BytecodeEmitHelper.emitPushClassConstant(mv, classInfo.getClassName());
              // 1. push key
              BytecodeHelper.pushInt(mv, m.kind);
              // 2. invoke the check
              StaticFieldEmitter.emitIsStaticFieldInitNeeded(mv);
              // 3. (if set)
              Label l = new Label();
              mv.visitJumpInsn(Opcodes.IFEQ, l);
              // 4. run init block

              init.accept(mv);
              // 5. (endif)
              mv.visitLabel(l);
              FrameArgs.emitSameFrame(mv);
            }
          }

        }

        // The tracker holding the statements after the last store and the exit itself is replayed,
        // so that they follow the inits.
        selectInit(false).accept(mv);
        // After the first exit, everything is forwarded unchanged, including exits in later
        // branches.
        hasReturned = true;
    }
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    if (hasReturned) {
      super.visitIntInsn(opcode, operand);
      return;
    }

    selectInit(opcode != Opcodes.NEWARRAY).visitIntInsn(opcode, operand);
  }

  @Override
  public void visitJumpInsn(final int opcode, Label label) {
    if (hasReturned) {
      super.visitJumpInsn(opcode, label);
      return;
    }

    selectInit(true).visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    if (hasReturned) {
      super.visitLdcInsn(cst);
      return;
    }

    selectInit(true).visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    if (hasReturned) {
      super.visitLookupSwitchInsn(dflt, keys, labels);
      return;
    }

    selectInit(false).visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descr, boolean intf) {
    if (hasReturned) {
      super.visitMethodInsn(opcode, owner, name, descr, intf);
      return;
    }

    selectInit(opcode == Opcodes.INVOKESTATIC).visitMethodInsn(opcode, owner, name, descr, intf);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    if (hasReturned) {
      super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
      return;
    }

    selectInit(true).visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    if (hasReturned) {
      super.visitMultiANewArrayInsn(desc, dims);
      return;
    }

    selectInit(false).visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    if (hasReturned) {
      super.visitTableSwitchInsn(min, max, dflt, labels);
      return;
    }

    selectInit(false).visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    if (hasReturned) {
      super.visitVarInsn(opcode, var);
      return;
    }

    selectInit(true).visitVarInsn(opcode, var);
  }

  @Override
  public void visitLabel(Label label) {
    if (hasReturned) {
      super.visitLabel(label);
      return;
    }

    selectInit(true).visitLabel(label);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    if (hasReturned) {
      super.visitTryCatchBlock(start, end, handler, type);
      return;
    }

    selectInit(true).visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    if (hasReturned) {
      super.visitLineNumber(line, start);
      return;
    }

    selectInit(false).visitLineNumber(line, start);
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    if (hasReturned) {
      super.visitFrame(type, nLocal, local, nStack, stack);
      return;
    }

    selectInit(true).visitFrame(type, nLocal, local, nStack, stack);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // add extra stack space that might be required for rewriting patterns like:
    // BIPUSH 123	  SIPUSH 123   LDC -123456      LDC SomeConst.FOO
    // PUTSTATIC FIELD           PUTSTATIC FIELD     PUTSTATIC FIELD
    super.visitMaxs(Math.max(maxStack, 3), maxLocals);
  }

  ////////////////////////////////////////////////////////////////////////


  private ArrayList<BufferedClassVisitor> fieldInits = new ArrayList<BufferedClassVisitor>();
  // currentInit tracks any static initializer segment
  private BufferedClassVisitor currentInit = null;
  /**
   * Receives instructions when no segment is active and the instruction is not an init point.
   */
  private final BufferedClassVisitor fallbackInit = new BufferedClassVisitor(false);

  /**
   * Returns the tracker for the current instruction, starting a new one when <code>autoInit</code> is set.
   */
  private BufferedClassVisitor selectInit(boolean autoInit) {
    // A new segment replaces the fallback, but an active segment keeps collecting until a store to
    // this class closes it.
    if (autoInit) {
      if (currentInit == null || currentInit == fallbackInit) {
        currentInit = new BufferedClassVisitor(false);
      }
    }
    if (currentInit == null)
      return fallbackInit;
    return currentInit;
  }

  private void recordInit(ClassChange info, String name, String desc) {
    // A segment is added even if resolveMember leaves its member unresolved.
    if (currentInit != null) {
      currentInit.resolveMember(info, name, desc);
      fieldInits.add(currentInit);
    }
    currentInit = null;
  }
}
