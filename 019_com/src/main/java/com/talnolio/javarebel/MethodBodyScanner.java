package com.talnolio.javarebel;

import java.util.ArrayList;

import java.util.List;
import java.util.Set;

/**
 * Scans a constructor body and, once the superclass constructor has been called,
 * records the instructions leading up to each {@code PUTFIELD} as a separate block.
 *
 * <p>Anything that cannot be recorded (branches, switches, increments, void calls,
 * a field written twice, a block that is too short) stops the recording.  A
 * constructor that delegates to {@code this(...)} reports nothing at all.</p>
 */
public class MethodBodyScanner extends DelegatingMethodEmitter {
    /**
     * Resolves the instance fields written by {@code PUTFIELD}.
     */
    private final MemberTable hostClass;

    /**
     * Handed to recorded field instructions other than {@code PUTFIELD}.
     */
    private final ReloadableClassVisitor context;

    /**
     * Internal name of the class whose constructor is scanned; an
     * {@code <init>} call on it at the outer level is a {@code this(args)}
     * delegation.
     */
    private final String className;

    /**
     * Set to {@code true} once the body contains something that cannot be
     * recorded.  From then on instructions are only passed through.
     */
    private boolean abandoned;

    /**
     * {@code true} once the superclass constructor call has been seen;
     * recording starts from there.
     */
    private boolean tracking = false;

    /**
     * Blocks finished so far, in constructor order. Only a too-short block clears this list. Other
     * reasons for abandoning keep the blocks already finished, and they are still reported.
     */
    private List<ReloadTargetInfo> blocks = new ArrayList<>(32);
    /**
     * Fields already assigned. A second PUTFIELD to any of them abandons the scan.
     */
    private Set<MemberInfo> seen = new HashSetBase<>();
    /**
     * Null until the superclass constructor call is seen. From then on it is never null, because
     * each PUTFIELD opens a new block.
     */
    private ReloadTargetInfo currentBlock;
    private final ScanResultListener listener;
    /**
     * Cleared only by a this(...) delegation, which suppresses the report in visitEnd.
     */
    private boolean active = true;

    /**
     * Counter for nested {@code NEW} instructions: each {@code NEW} bumps
     * this and the matching {@code INVOKESPECIAL <init>} drops it.  While
     * the counter is non-zero, internal {@code INVOKESPECIAL <init>} calls
     * are passed through (they belong to nested instantiations, not to the
     * outer constructor call).
     */
    private int newDepth = 0;

    /**
     * Visitor order puts visitMaxs before visitEnd, so these are set by the time the listener is
     * called.
     */
    private int maxStack;
    private int maxLocals;

    /**
     * Set when the previous instruction was a call to {@code getClass()}
     * returning a class, so that a {@code POP} right after it does not
     * abandon the scan.
     */
    private boolean afterGetClass = false;

    public MethodBodyScanner(MethodVisitor mv, String className, MemberTable hostClass, ReloadableClassVisitor context, ScanResultListener listener) {
        super(mv);
        this.className = className;
        this.hostClass = hostClass;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        super.visitMaxs(maxStack, maxLocals);
    }

    @Override
    public void visitFieldInsn(int opcode, String ownerInternalName, String name, String descriptor) {
        if (!this.abandoned && this.tracking) {
            // 181 is PUTFIELD. A field that resolves to no instance member, or one already
            // written, abandons the scan.
            if (opcode == 181) {
                MemberInfo ref = this.hostClass.findInstanceMember(name, descriptor);
                if (ref != null && !this.seen.contains(ref)) {
                    this.seen.add(ref);
                    if (this.currentBlock != null) {
                        this.currentBlock.addEntry(new FieldInsnOp(181, ownerInternalName, name, descriptor, null));
                        this.currentBlock.setSource(ownerInternalName, ref);
                        // A block needs at least three entries, for example ALOAD 0, a pushed
                        // value and the PUTFIELD itself. A shorter block throws away every block
                        // recorded so far.
                        if (this.currentBlock.getEntryCount() < 3) {
                            this.blocks.clear();
                            this.abandoned = true;
                        } else {
                            this.blocks.add(this.currentBlock);
                        }
                    }

                    // The next block starts here, right after the PUTFIELD that closed the
                    // previous one.
                    this.currentBlock = new ReloadTargetInfo();
                } else {
                    this.abandoned = true;
                }
            } else if (this.currentBlock != null) {
                this.currentBlock.addEntry(new FieldInsnOp(opcode, ownerInternalName, name, descriptor, this.context));
            }
        }

        // Any instruction other than the getClass() call clears the flag, so only a POP directly
        // after that call is tolerated.
        this.afterGetClass = false;
        super.visitFieldInsn(opcode, ownerInternalName, name, descriptor);
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        this.abandoned = true;
        this.afterGetClass = false;
        super.visitIincInsn(var, increment);
    }

    @Override
    public void visitInsn(int opcode) {
        // 87 is POP and 88 is POP2. Discarding a value abandons the scan, except for a POP
        // directly after getClass().
        if (opcode == 87 && !this.afterGetClass || opcode == 88) {
            this.abandoned = true;
        }

        if (!this.abandoned && this.tracking) {
            this.currentBlock.addEntry(new InsnOp(opcode));
        }

        this.afterGetClass = false;
        super.visitInsn(opcode);
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        if (!this.abandoned && this.tracking) {
            this.currentBlock.addEntry(new IntInsnOp(opcode, operand));
        }

        this.afterGetClass = false;
        super.visitIntInsn(opcode, operand);
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // Only branches after the superclass call abandon the scan. Branches inside the argument
        // expressions of super(...) are allowed.
        if (this.tracking) {
            this.abandoned = true;
        }

        this.afterGetClass = false;
        super.visitJumpInsn(opcode, label);
    }

    @Override
    public void visitLdcInsn(Object cst) {
        if (!this.abandoned && this.tracking) {
            this.currentBlock.addEntry(new LdcOp(cst));
        }

        this.afterGetClass = false;
        super.visitLdcInsn(cst);
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        this.abandoned = true;
        this.afterGetClass = false;
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        if (!this.abandoned && this.tracking) {
            // A descriptor ending in V is a void result and abandons the scan. Calls that produce
            // a value are recorded.
            if (desc.charAt(desc.length() - 1) == 'V') {
                this.abandoned = true;
            } else {
                this.currentBlock.addEntry(new InvokeDynamicOp(name, desc, bsm, bsmArgs));
            }
        }

        this.afterGetClass = false;
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        if (!this.abandoned && this.tracking) {
            // Constructor calls, calls that return a value, and any call into the two packages
            // named here are recorded. Every other void call abandons the scan.
            if ("<init>".equals(name) || desc.charAt(desc.length() - 1) != 'V' || owner.startsWith("com/talnolio/reload/") || owner.startsWith("com/talnolio/javarebel/")) {
                this.currentBlock.addEntry(new MethodInsnOp(opcode, owner, name, desc));
            } else {
                this.abandoned = true;
            }
        }

        // 183 is INVOKESPECIAL. This runs even when abandoned or not yet tracking, so NEW and
        // <init> stay paired and the superclass call can still be found.
        if (opcode == 183 && "<init>".equals(name)) {
            // For example, super(new A()) raises the depth to 1 at NEW A and drops it back to 0 at
            // A.<init>. The next <init> is then the outer call.
            if (this.newDepth > 0) {
                --this.newDepth;
            } else if (owner.equals(this.className)) {
                this.active = false;
                this.abandoned = true;
            } else {
                this.tracking = true;
                this.currentBlock = new ReloadTargetInfo();
            }
        }

        // Set only for a getClass() call that returns a Class, and it lasts for the next
        // instruction only.
        this.afterGetClass = "getClass".equals(name) && desc.equals("()" + RuntimeNames.classDescriptor);
        super.visitMethodInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int numDimensions) {
        if (!this.abandoned && this.tracking) {
            this.currentBlock.addEntry(new TypeIntOp(desc, numDimensions));
        }

        this.afterGetClass = false;
        super.visitMultiANewArrayInsn(desc, numDimensions);
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        this.abandoned = true;
        this.afterGetClass = false;
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        if (!this.abandoned && this.tracking) {
            this.currentBlock.addEntry(new TypeInsnAction(opcode, type));
        }

        // 187 is NEW. It is counted even before tracking starts, because arguments to super(...)
        // may create objects.
        if (opcode == 187) {
            ++this.newDepth;
        }

        this.afterGetClass = false;
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        if (!this.abandoned && this.tracking) {
            // 25 is ALOAD. Only a load of slot 0 (this) is recorded. Loading any other local, or
            // storing to a local, abandons the scan.
            if (opcode == 25 && var == 0) {
                this.currentBlock.addEntry(new VarInsnAction(opcode, var));
            } else {
                this.abandoned = true;
            }
        }

        this.afterGetClass = false;
        super.visitVarInsn(opcode, var);
    }

    @Override
    public void visitEnd() {
        // Blocks are still reported after the scan is abandoned. Only a this(...) delegation or a
        // null listener suppresses the report.
        if (this.active && this.listener != null) {
            this.listener.onScanComplete(this.blocks, this.maxStack, this.maxLocals);
        }

        super.visitEnd();
    }
}
