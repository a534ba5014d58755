/*
 * Collects the field assignments in a constructor body that follow the super constructor call as
 * replayable instruction groups, while forwarding every instruction unchanged. Tracking starts at
 * a super constructor call to another class. From then on, each group gathers instructions until a
 * PUTFIELD closes it and starts a fresh one. Jumps, switches, IINC, loads other than ALOAD 0, void
 * calls outside the reload packages, a stray POP or POP2, or a second store to a field stop all
 * further collection. Groups completed before that point are kept, and visitEnd passes them with
 * max stack and locals to the listener, unless a this-class constructor call was seen.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StaticInitCollector extends MethodVisitor {
  private final MemberTable fieldLookup;
  /**
   * Once set, it stays set for the rest of the method and nothing more is added to
   * completedGroups.
   */
  private boolean invalidated;
  private boolean tracking = false;
  private List<MemberChange> completedGroups = new ArrayList<MemberChange>(32);

  /**
   * Fields already stored to. A second PUTFIELD to any of them invalidates, so each field has at
   * most one group.
   */
  private Set<MemberInfo2> seenFields = new HashSet<MemberInfo2>();
  private MemberChange currentGroup;
  /**
   * Whether the operand stack was empty right after the instruction that opened currentGroup. Only
   * such groups can be completed.
   */
  private boolean stackEmptyAtStart = true;
  private final String ownerName;
  private final InitGroupListener listener;
  private boolean notifyOnEnd = true;
  private int maxStack, maxLocals;
  /**
   * True only for the instruction right after a getClass() call, which is the one place a POP is
   * accepted.
   */
  private boolean prevWasGetClass = false;
  private SuperCtorCallAnalyzer ctorAnalyzer;

  public StaticInitCollector(MethodVisitor mv, String ownerName, MemberTable fieldLookup, InitGroupListener listener) {
    super(Opcodes.ASM9, mv);
    this.ownerName = ownerName;
    this.fieldLookup = fieldLookup;
    this.listener = listener;
  }

  public void setConstructorAnalyzer(SuperCtorCallAnalyzer ctorAnalyzer) {
    this.ctorAnalyzer = ctorAnalyzer;
  }

  @Override
  public void visitCode() {
    // Fails fast when setConstructorAnalyzer was not called, because field and method visits query
    // the analyzer.
    if (ctorAnalyzer == null) {
      throw new IllegalStateException("constructor analyzer not set");
    }
    super.visitCode();
  }
  
  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Kept for the listener, which receives these values at visitEnd.
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
    super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descr) {
    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      if (opcode == Opcodes.PUTFIELD) {
        // each field may be assigned only once
        MemberInfo2 base = fieldLookup.findField(name, descr);
        // A field missing from fieldLookup, or already in seenFields, invalidates the analysis.
        // Otherwise the store closes currentGroup.
        if (base == null || seenFields.contains(base)) {
          invalidated = true;
        } else {
          seenFields.add(base);
          if (currentGroup != null) {
            Frame<BasicValue> nextFrame = ctorAnalyzer.getCurrentFrame();
            currentGroup.addChange(new FieldInsn(Opcodes.PUTFIELD, owner, name, descr));
            currentGroup.setTarget(owner, base);

            // A group is completed only if it holds at least three instructions including the
            // PUTFIELD, began on an empty stack, and the analyzer has a frame. For example, ALOAD
            // 0, ICONST_1, PUTFIELD is exactly three.
            if (currentGroup.size() >= 3 && stackEmptyAtStart && nextFrame != null) {
              // Pop the remaining stack values below the top two
              for (int i = nextFrame.getStackSize() - 1 - 2; i >= 0; i--) {
                BasicValue value = nextFrame.getStack(i);
                int pop = value == BasicValue.DOUBLE || value == BasicValue.LONG ? Opcodes.POP2 : Opcodes.POP;
                currentGroup.addChange(new Insn(pop));
              }
              completedGroups.add(currentGroup);
            }
          }
          // A new group starts after every accepted store, even when the previous group was not
          // completed.
          currentGroup = new MemberChange();
          // getNextFrame is the frame after this PUTFIELD. If it is not empty, the next group will
          // not be completed.
          stackEmptyAtStart = ctorAnalyzer.getNextFrame() != null && ctorAnalyzer.getNextFrame().getStackSize() == 0;
        }
      } else {
        if (currentGroup != null) {
          currentGroup.addChange(new FieldInsn(opcode, owner, name, descr));
        }
      }
    }
    prevWasGetClass = false;
    super.visitFieldInsn(opcode, owner, name, descr);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    invalidated = true;
    prevWasGetClass = false;
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    // POP2 always invalidates, and POP does unless the previous instruction was getClass(). This
    // applies even before tracking starts.
    if (opcode == Opcodes.POP && !prevWasGetClass || opcode == Opcodes.POP2) {
      // a POP is only accepted right after a getClass() call
      invalidated = true;
    }

    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      // currentGroup is non-null here, because tracking and currentGroup are first set together at
      // the super call.
      currentGroup.addChange(new Insn(opcode));
    }

    prevWasGetClass = false;
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      currentGroup.addChange(new IntInsn(opcode, operand));
    }

    prevWasGetClass = false;
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitJumpInsn(int opcode, Label l) {
    // Jumps invalidate only once tracking has started, so branches before the super call are
    // allowed.
    if (tracking) {
      invalidated = true;
    }
    prevWasGetClass = false;
    super.visitJumpInsn(opcode, l);
  }

  @Override
  public void visitLdcInsn(Object cst) {
    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      currentGroup.addChange(new LdcInsn(cst));
    }

    prevWasGetClass = false;
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    // Unlike jumps, switches invalidate even before tracking starts.
    invalidated = true;
    prevWasGetClass = false;
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle bsm, Object... bsmArgs) {
    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      // An invokedynamic with a void result invalidates; any other joins the group.
      if (descriptor.charAt(descriptor.length() - 1) == 'V') {
        invalidated = true;
      } else {
        currentGroup.addChange(new InvokeDynamicInsn(name, descriptor, bsm, bsmArgs));
      }
    }

    prevWasGetClass = false;
    super.visitInvokeDynamicInsn(name, descriptor, bsm, bsmArgs);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descr, boolean intf) {
    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      // A void call that is not a constructor and is outside the reload packages invalidates.
      // Constructor calls, value-returning calls and reload-internal calls join the group.
      if (!"<init>".equals(name) &&                    // not a constructor
          descr.charAt(descr.length() - 1) == 'V' &&   // void return
          !owner.startsWith("com/talnolio/reload/") && // reload internal
          !owner.startsWith("com/talnolio/javarebel/") && // reload internal
          !owner.startsWith("com/talnolio/jrebelbase/")) { // reload internal
        invalidated = true;
      } else {
        currentGroup.addChange(new MethodInsn(opcode, owner, name, descr,intf));
      }
    }

    // Checked even when invalidated or not yet tracking, so a this-class constructor call always
    // suppresses the listener.
    if (ctorAnalyzer.isSuperCtorCall(opcode, name, descr)) {
      // a call to another constructor of this class ends the analysis without notifying the listener,
      // otherwise tracking starts after the super constructor call
      if (owner.equals(this.ownerName)) {
        notifyOnEnd = false;
        invalidated = true;
      } else {
        tracking = true;
        currentGroup = new MemberChange();
        // Same rule as after a store: the first group can only be completed if the stack is empty
        // after the super call.
        stackEmptyAtStart = ctorAnalyzer.getNextFrame() != null && ctorAnalyzer.getNextFrame().getStackSize() == 0;
      }
    }
    prevWasGetClass = "getClass".equals(name) && descr.equals("()" + ClassSetHolder.CLASS_DESC);
    super.visitMethodInsn(opcode, owner, name, descr, intf);
  }

  @Override
  public void visitMultiANewArrayInsn(String name, int dims) {
    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      currentGroup.addChange(new MultiANewArrayInsn(name, dims));
    }

    prevWasGetClass = false;
    super.visitMultiANewArrayInsn(name, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    invalidated = true;
    prevWasGetClass = false;
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      currentGroup.addChange(new TypeInsn(opcode, type));
    }

    prevWasGetClass = false;
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    if (invalidated || !tracking) {
      // not tracking, skip
    } else {
      // Only ALOAD 0 is replayable; any other local load or store invalidates.
      if (opcode == Opcodes.ALOAD && var == 0) {
        currentGroup.addChange(new VarInsn(opcode, var));
      } else {
        invalidated = true;
      }
    }

    prevWasGetClass = false;
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitEnd() {
    // Reported even after invalidation, with only the groups completed before that point.
    if (notifyOnEnd && listener != null) {
      listener.onAnalyzed(completedGroups, maxStack, maxLocals);
    }
    super.visitEnd();
  }
}
