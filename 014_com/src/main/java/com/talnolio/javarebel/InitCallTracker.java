/*
 * Watches a constructor's instructions as they pass through unchanged and, after the first
 * unmatched INVOKESPECIAL <init> (the super call), copies them into MemberEntries blocks, each
 * closed by a PUTFIELD to an instance field of classNode not yet assigned. Tracking stops for good
 * at the first instruction that is not straight-line initializer code: branches, switches, IINC,
 * POP2, a POP not right after getClass, loads other than ALOAD 0, void calls outside the two agent
 * packages, or an unknown or repeated field. At visitEnd the blocks and the recorded maxs go to
 * the listener, unless the constructor delegates to another constructor of the same class.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.Set;

public class InitCallTracker extends DelegatingMethodVisitor {

  private boolean finished;
  /**
   * Becomes true only once the super constructor call has been seen; instructions before it are
   * never recorded.
   */
  private boolean inTarget = false;
  private List<MemberEntries> blocks = new ArrayCollection<>(32);
  /**
   * Instance fields already assigned; a second PUTFIELD to the same field ends tracking.
   */
  private Set<FieldInfo> seenMethods = new HashSetBase<>();
  private MemberEntries currentBlock;
  private final ClassInfo classNode;
  private final String className;
  private final ReloadableClassRewriter config;
  private final InitCallback listener;
  private boolean reportable = true;
  /**
   * Count of NEW instructions whose <init> has not yet been seen, so constructor calls on freshly
   * created objects are not taken for the super call.
   */
  private int newDepth = 0;
  private int maxStack;
  private int maxLocals;
  /**
   * True only directly after a getClass() call, letting the POP that discards its result through
   * without ending tracking.
   */
  private boolean lastWasGetClass = false;


  public InitCallTracker(MethodVisitor mv, String declaringClass, ClassInfo classNode, ReloadableClassRewriter config, InitCallback listener) {
    super(mv);
    this.className = declaringClass;
    this.classNode = classNode;
    this.config = config;
    this.listener = listener;
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
    super.visitMaxs(maxStack, maxLocals);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (!finished && inTarget) {
      if (opcode == 181) { // PUTFIELD
        FieldInfo field = classNode.findInstanceField(name, desc);
        // A field not found in classNode or already assigned sets finished instead.
        if (field != null && !seenMethods.contains(field)) {
          seenMethods.add(field);
          if (currentBlock != null) {
            currentBlock.addEntry(new DeferredMethodInsn(181, owner, name, desc, null));
            currentBlock.setNameAndMember(owner, field);

            // A block with fewer than three entries discards every block collected so far, so the
            // listener then receives an empty list; a block such as ALOAD 0, ICONST_1, PUTFIELD
            // has three entries and is kept.
            if (currentBlock.entryCount() < 3) {
              blocks.clear();
              finished = true;
            } else {
              blocks.add(currentBlock);
            }
          }
          currentBlock = new MemberEntries();
        } else {
          finished = true;
        }
      } else {
        // Other field instructions such as GETFIELD or GETSTATIC stay inside the current block.
        if (currentBlock != null) {
          currentBlock.addEntry(new DeferredMethodInsn(opcode, owner, name, desc, config));
        }
      }
    }
    lastWasGetClass = false;
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitIincInsn(int op, int param) {
    finished = true;
    lastWasGetClass = false;
    super.visitIincInsn(op, param);
  }

  @Override
  public void visitInsn(int op) {
    // POP2 always ends tracking, and so does POP unless it follows getClass; this applies even
    // before the super call.
    if ((op == 87 && !lastWasGetClass) || op == 88) { // POP, POP2
      finished = true;
    }
    if (!finished && inTarget) {
      currentBlock.addEntry(new DeferredPushInsn(op));
    }
    lastWasGetClass = false;
    super.visitInsn(op);
  }

  @Override
  public void visitIntInsn(int op, int arg) {
    if (!finished && inTarget) {
      currentBlock.addEntry(new DeferredTwoIntInsn(op, arg));
    }
    lastWasGetClass = false;
    super.visitIntInsn(op, arg);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (inTarget) finished = true;

    lastWasGetClass = false;
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object param) {
    if (!finished && inTarget) {
      currentBlock.addEntry(new DeferredLdcInsn(param));
    }
    lastWasGetClass = false;
    super.visitLdcInsn(param);
  }

  @Override
  public void visitLookupSwitchInsn(Label defLabel, int[] ints, Label[] labels) {
    finished = true;
    lastWasGetClass = false;
    super.visitLookupSwitchInsn(defLabel, ints, labels);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    if (!finished && inTarget) {
      if (desc.charAt(desc.length() - 1) == 'V') {
        finished = true;
      } else {
        currentBlock.addEntry(new DeferredInvokeDynamicInsn(name, desc, bsm, bsmArgs));
      }
    }
    lastWasGetClass = false;
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (!finished && inTarget) {
      // Constructor calls, calls returning a value and calls into the com/talnolio/reload/ or
      // com/talnolio/javarebel/ packages are recorded; this check runs before the branch below, so
      // the super call itself is never recorded.
      if ("<init>".equals(name) || desc.charAt(desc.length() - 1) != 'V' || owner.startsWith("com/talnolio/reload/")
              || owner.startsWith("com/talnolio/javarebel/")) {
        currentBlock.addEntry(new DeferredMethodInsnItf(opcode, owner, name, desc, itf));
      } else { // other method calls returning void end the tracking
        finished = true;
      }
    }
    // Example: for super(new Foo()), NEW Foo raises newDepth to 1, Foo.<init> lowers it to 0, and
    // only the next <init> starts tracking; an <init> on className means this(...) delegation,
    // which disables reporting.
    if (opcode == 183 && "<init>".equals(name)) { // INVOKESPECIAL
      if (newDepth > 0) {
        newDepth -= 1;
      } else if (owner.equals(className)) {
        reportable = false;
        finished = true;
      } else {
        inTarget = true;
        currentBlock = new MemberEntries();
      }
    }

    lastWasGetClass = "getClass".equals(name) && desc.equals("()" + ClassNameConstants.classDescriptor);
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int i) {
    if (!finished && inTarget) {
      currentBlock.addEntry(new DeferredStringIntInsn(desc, i));
    }
    lastWasGetClass = false;
    super.visitMultiANewArrayInsn(desc, i);
  }

  @Override
  public void visitTableSwitchInsn(int i, int i1, Label label, Label... labels) {
    finished = true;
    lastWasGetClass = false;
    super.visitTableSwitchInsn(i, i1, label, labels);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (!finished && inTarget) {
      currentBlock.addEntry(new DeferredTypeInsn(opcode, type));
    }
    // Counted after recording, so the NEW itself lands in the block while tracking.
    if (opcode == 187) { // NEW
      newDepth += 1;
    }
    lastWasGetClass = false;
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitVarInsn(int i, int i1) {
    if (!finished && inTarget) {
      // Only loads of this are allowed; reading a parameter or local ends tracking.
      if (i == 25 && i1 == 0) { // ALOAD 0
        currentBlock.addEntry(new VarInsnEmitter(i, i1));
      } else {
        finished = true;
      }
    }
    lastWasGetClass = false;
    super.visitVarInsn(i, i1);
  }

  @Override
  public void visitEnd() {
    if (reportable && listener != null) {
      listener.onInitBlocks(blocks, maxStack, maxLocals);
    }
    super.visitEnd();
  }
}
