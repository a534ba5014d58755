/*
 * Watches a constructor's instructions, forwarding all of them unchanged, and records the
 * field-initialization code that follows the super constructor call. Each recorded `ClassContext`
 * block ends in a PUTFIELD to a field of the model. Recording stops for good on anything outside a
 * narrow straight-line shape: jumps, switches, IINC, local access other than ALOAD 0, void calls,
 * stray POP or POP2, unknown or repeated fields. A constructor that delegates to `this(...)`
 * disables the hand-off entirely. Otherwise `visitEnd` passes the blocks and the method's max
 * stack and locals to the consumer.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.Set;

/**
  * Records the field initialization blocks of a constructor.
  */

public class InstructionRecorder extends MethodAdapter {

  /**
   * Field model of the class. Writing a field outside of it abandons the recording.
   */
  private final MethodTable fieldModel;

  /**
   * Read by `ReplayedMethodInsn` when replaying non-PUTFIELD field instructions.
   */
  final ReloadableClassEditor methodInfo;

  private final String className;

  /**
   * Once set it is never cleared, so nothing more is recorded for this constructor.
   */
  private boolean abandoned;

  // turned on after the super constructor call
  private boolean recording = false;

  private List<ClassContext> recordedBlocks = new CopiedList<ClassContext>(32);
  /**
   * Makes each model field acceptable as a PUTFIELD target at most once.
   */
  private Set<MethodInfo2> accessedFields = new OrderedSet<MethodInfo2>();
  private ClassContext currentBlock;

  /**
   * Called from visitEnd().
   */
  private final BodyConsumer consumer;

  /**
   * Cleared when the constructor calls this class's own `<init>`, which stops `visitEnd` from
   * calling the consumer.
   */
  private boolean needsCheck = true;

  /**
   * Number of NEW instructions whose constructor call is still pending.
   */
  private int newDepth = 0;


  private int maxStack;

  private int maxLocals;

  public InstructionRecorder(MethodVisitor init, String className, MethodTable fieldInfo, ReloadableClassEditor method,
      BodyConsumer consumer) {
    super(init);
    this.className = className;
    this.fieldModel = fieldInfo;
    this.methodInfo = method;
    this.consumer = consumer;
  }


  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
    super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if(!abandoned && recording) {
      if(opcode == Opcodes.PUTFIELD) {
        MethodInfo2 previousField = fieldModel.findMethod(name, desc);
        // `findMethod(name, desc)` returning null means the field is outside the model.
        if(previousField == null || accessedFields.contains(previousField)) {
          // out of model or duplicate field use - abandon
          abandoned = true;
        } else {
          accessedFields.add(previousField);

          if(currentBlock != null) {
            currentBlock.addListener(new FieldInsn(opcode, owner, name, desc));

            currentBlock.setClass(owner, previousField);

            // The count includes the PUTFIELD, so the shortest block is ALOAD 0, a value,
            // PUTFIELD. For example `this.x = 5` gives 3 and is kept. Anything shorter discards
            // every block recorded so far.
            if(currentBlock.getListenerCount() < 3) {
              recordedBlocks.clear();
              abandoned = true;
            } else {
              recordedBlocks.add(currentBlock);
            }
          }

          currentBlock = new ClassContext(); // reset for next instruction sequence
        }
      } else if(currentBlock != null) {
        // Non-PUTFIELD field instructions are wrapped so that replay sends them through the
        // attribute rewriter.
        currentBlock.addListener(new ReplayedMethodInsn(this, opcode, owner, name, desc));
      }
    }

    // Every visitor except `visitMethodInsn` clears this flag, so a POP is exempt only when it
    // directly follows `getClass()`.
    lastWasGetClass = false;
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    abandoned = true;
    lastWasGetClass = false;
    super.visitIincInsn(var, increment);
  }

  private boolean lastWasGetClass = false;

  @Override
  public void visitInsn(int opcode) {
    // `&&` binds tighter, so this reads (POP without a preceding `getClass()`) or any POP2. It
    // applies even before recording starts.
    if(opcode == Opcodes.POP && !lastWasGetClass || opcode == Opcodes.POP2 ) {
      abandoned = true;
    }

    if(!abandoned && recording) {
      currentBlock.addListener(new Insn(opcode));
    }

    lastWasGetClass = false;
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    if(!abandoned && recording) {
      currentBlock.addListener(new IntInsn(opcode, operand));
    }
    lastWasGetClass = false;
    super.visitIntInsn(opcode, operand);
  }


  @Override
  public void visitJumpInsn(int opcode, Label label) {
    // Jumps abandon only once recording has started, unlike IINC and switches, which abandon
    // anywhere.
    if(recording) {
      abandoned = true;
    }
    lastWasGetClass = false;
    super.visitJumpInsn(opcode, label);
  }


  @Override
  public void visitLdcInsn(Object cst) {
    if(!abandoned && recording) {
      currentBlock.addListener(new LdcInsn(cst));
    }
    lastWasGetClass = false;
    super.visitLdcInsn(cst);
  }


  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    abandoned = true;
    lastWasGetClass = false;
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }


  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    if(!abandoned && recording) {
      // An invokedynamic whose descriptor ends in `V` returns void and abandons the recording.
      if(desc.charAt(desc.length() - 1) == 'V') {
        abandoned = true;
      } else {
        currentBlock.addListener(new InvokeDynamicInsn(name, desc, bsm, bsmArgs));
      }
    }
    lastWasGetClass = false;
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }


  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {

    if(!abandoned && recording) {
      // A void call abandons the recording, except for constructors and calls into the
      // com/talnolio/reload and javarebel packages.
      if(!"<init>".equals(name) && desc.charAt(desc.length() - 1) == 'V' && !owner.startsWith("com/talnolio/reload/") && !owner.startsWith("com/talnolio/javarebel/")) {
        abandoned = true;
      } else {
        currentBlock.addListener(new MethodInsn(opcode, owner, name, desc, itf));
      }
    }

    // NEW instructions are counted so that `<init>` calls of created objects are not mistaken for
    // the super or `this(...)` call.
    if(opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)) {
      if(newDepth > 0) {
        newDepth--;
      } else if(owner.equals(className)) {
        needsCheck = false;
        abandoned = true;
      } else {
        // super constructor call found, start recording
        recording = true;
        // The first block starts right after the super constructor call.
        currentBlock = new ClassContext();
      }
    }

    // Set after the call has been handled, so only the next instruction sees it.
    lastWasGetClass = "getClass".equals(name) && desc.equals("()" + KnownNames.CLASS_DESC);

    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }


  @Override
  public void visitMultiANewArrayInsn(String string, int value) {
    if(!abandoned && recording) {
      currentBlock.addListener(new MultiANewArrayInsn(string, value));
    }
    lastWasGetClass = false;
    super.visitMultiANewArrayInsn(string, value);
  }


  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    abandoned = true;
    lastWasGetClass = false;
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }


  @Override
  public void visitTypeInsn(int opcode, String desc) {
    if(!abandoned && recording) {
      currentBlock.addListener(new TypeInsn(opcode, desc));
    }

    if(opcode == Opcodes.NEW) {
      newDepth++;
    }

    lastWasGetClass = false;
    super.visitTypeInsn(opcode, desc);
  }


  @Override
  public void visitVarInsn(int opcode, int var) {
    if(!abandoned && recording) {
      // Only loads of `this` may appear in a block; any other local load or store abandons the
      // recording.
      if(opcode == Opcodes.ALOAD && var == 0) {
        currentBlock.addListener(new VarInsn(opcode, var));
      } else {
        abandoned = true;
      }
    }
    lastWasGetClass = false;
    super.visitVarInsn(opcode, var);
  }



  @Override
  public void visitEnd() {
    // `needsCheck` is false after a `this(...)` delegation; a null consumer also skips the call.
    if(needsCheck && consumer != null) {
      consumer.accept(recordedBlocks, this.maxStack, this.maxLocals);
    }
    super.visitEnd();
  }

}
