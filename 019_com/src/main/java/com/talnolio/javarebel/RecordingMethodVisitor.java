/*
 * Captures visitor calls as VisitEvent records in arrival order and replays them in that same
 * order into another visitor. Every label argument goes through mapLabel. With cloning on, each
 * original label gets one fresh copy, so jumps, switches, try blocks, frames and debug entries
 * still match their positions on replay. With cloning off, the original labels are kept.
 * seenLabels serves containsLabel, and setMemberInfo attaches a field identity that callers read
 * back. Annotations, attributes, visitCode, visitEnd and invokedynamic are not recorded.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

/**
 * Records the instructions it receives so they can be replayed into another
 * {@link MethodEmitter} later.
 *
 * <p>When labels are cloned, every recorded label is replaced by a fresh one,
 * the same fresh label for each occurrence of the original.</p>
 */
public class RecordingMethodVisitor extends MethodVisitor {
    /** Owner/name/descriptor of the field being captured (set by {@link #setMemberInfo}). */
    private String owner;
    private String name;
    private String descriptor;

    /** Maximum stack/locals reported through {@link #visitMaxs(int, int)}. */
    private int maxStack;
    /**
     * Last values passed to visitMaxs; both stay 0 if it was never called.
     */
    private int maxLocals;

    /**
     * When {@code true}, labels are replaced by fresh ones as they are
     * recorded; when {@code false} they are recorded as they are.
     */
    private final boolean cloneLabels;

    /**
     * Defaults to cloning labels.
     */
    public RecordingMethodVisitor() {
        this(true);
    }

    public RecordingMethodVisitor(boolean cloneLabels) {
        super(262144, null);
        this.cloneLabels = cloneLabels;
    }

    public int getMaxLocals() {
        return this.maxLocals;
    }

    public int getMaxStack() {
        return this.maxStack;
    }

    /**
     * Only stored here; callers read the values back through the getters.
     */
    void setMemberInfo(String owner, String name, String descriptor) {
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * Null until setMemberInfo is called.
     */
    public String getName() {
        return this.name;
    }

    public String getOwner() {
        return this.owner;
    }

    String getDescriptor() {
        return this.descriptor;
    }

    /** Recorded instructions, replayed by {@link #replayTo(MethodVisitor, boolean)}. */
    private final ArrayList<VisitEvent> recorded = new ArrayList<>();
    /** Maps each recorded label to its fresh copy. */
    private final ObjectMap<Label, Label> labelMap = new ObjectMap<>();
    /** Labels visited so far, queried by {@link #containsLabel(Label)}. */
    private final HashSetBase<Label> seenLabels = new HashSetBase<>();

    /**
     * No annotation visitor is returned, so annotation contents are neither captured nor replayed.
     */
    @Override
    public AnnotationEmitter visitAnnotationDefault() {
        return null;
    }

    @Override
    public AnnotationEmitter visitAnnotation(String desc, boolean visible) {
        return null;
    }

    @Override
    public AnnotationEmitter visitParameterAnnotation(int parameter, String desc, boolean visible) {
        return null;
    }

    @Override
    public void visitAttribute(BytecodeAttribute attr) {
    }

    @Override
    public void visitCode() {
    }

    @Override
    public void visitEnd() {
    }

    /**
     * invokedynamic is not recorded, so a replay leaves it out of the instruction stream.
     */
    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    }

    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        // The local and stack arrays are copied, not stored, and the label entries inside them are
        // mapped like any other label.
        this.recorded.add(new VisitEvent(VisitType.visitFrame, type, nLocal, this.copyFrameTypes(local), nStack, this.copyFrameTypes(stack)));
    }

    /**
     * Null stays null. Otherwise returns a copy of the same length in which Label entries are
     * mapped and all other entries are kept unchanged.
     */
    private Object[] copyFrameTypes(Object[] arr) {
        if (arr == null) {
            return null;
        } else {
            Object[] copy = new Object[arr.length];

            for(int i = 0; i < arr.length; ++i) {
                Object o = arr[i];
                if (o instanceof Label) {
                    copy[i] = this.mapLabel((Label)o);
                } else {
                    copy[i] = o;
                }
            }

            return copy;
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // Recorded like an instruction so replayTo can forward it, and also kept for the getters.
        this.recorded.add(new VisitEvent(VisitType.visitMaxs, maxStack, maxLocals));
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        this.recorded.add(new VisitEvent(VisitType.visitVarInsn, opcode, var));
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        this.recorded.add(new VisitEvent(VisitType.visitJumpInsn, opcode, this.mapLabel(label)));
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        this.recorded.add(new VisitEvent(VisitType.visitIincInsn, var, increment));
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        this.recorded.add(new VisitEvent(VisitType.visitTableSwitchInsn, min, max, this.mapLabel(dflt), this.mapLabels(labels)));
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        this.recorded.add(new VisitEvent(VisitType.visitLookupSwitchInsn, this.mapLabel(dflt), keys, this.mapLabels(labels)));
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        this.recorded.add(new VisitEvent(VisitType.visitTryCatchBlock, this.mapLabel(start), this.mapLabel(end), this.mapLabel(handler), type));
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        this.recorded.add(new VisitEvent(VisitType.visitLocalVariable, name, desc, signature, this.mapLabel(start), this.mapLabel(end), index));
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        this.recorded.add(new VisitEvent(VisitType.visitLineNumber, line, this.mapLabel(start)));
    }

    @Override
    public void visitInsn(int opcode) {
        this.recorded.add(new VisitEvent(VisitType.visitInsn, opcode));
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        this.recorded.add(new VisitEvent(VisitType.visitIntInsn, opcode, operand));
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        this.recorded.add(new VisitEvent(VisitType.visitTypeInsn, opcode, type));
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        this.recorded.add(new VisitEvent(VisitType.visitFieldInsn, opcode, owner, name, descriptor));
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor) {
        this.recorded.add(new VisitEvent(VisitType.visitMethodInsn, opcode, owner, name, descriptor));
    }

    @Override
    public void visitLabel(Label label) {
        // The original label is stored, not its mapped copy, so containsLabel has to be asked with
        // original labels.
        this.seenLabels.add(label);
        // With cloning on, the event carries the mapped copy, which is the same copy any earlier
        // jump to this label received.
        this.recorded.add(new VisitEvent(VisitType.visitLabel, this.mapLabel(label)));
    }

    @Override
    public void visitLdcInsn(Object cst) {
        this.recorded.add(new VisitEvent(VisitType.visitLdcInsn, cst));
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int numDimensions) {
        this.recorded.add(new VisitEvent(VisitType.visitMultiANewArrayInsn, desc, numDimensions));
    }

    /**
     * True only for labels passed to visitLabel. A label that appears only as a jump, switch or
     * try target does not count.
     */
    public boolean containsLabel(Label label) {
        return this.seenLabels.contains(label);
    }

    /**
     * Expects a non-null array; each element is mapped exactly as a single label would be.
     */
    private Label[] mapLabels(Label[] labels) {
        Label[] copy = new Label[labels.length];

        for(int i = 0; i < labels.length; ++i) {
            copy[i] = this.mapLabel(labels[i]);
        }

        return copy;
    }

    /**
     * Example with cloning: a forward jump to L creates and records L'. The later visitLabel(L)
     * finds L in labelMap and records the same L', so the replayed jump lands where L was placed.
     */
    private Label mapLabel(Label label) {
        if (!this.cloneLabels) {
            return label;
        } else {
            Label v = this.labelMap.get(label);
            if (v == null) {
                v = new Label();
                this.labelMap.put(label, v);
            }

            return v;
        }
    }

    /**
     * Only the event list is emptied. labelMap and seenLabels keep their entries, so old labels
     * still map to the same copies and containsLabel still reports them.
     */
    public void clear() {
        this.recorded.clear();
    }

    /**
     * Counts every recorded event, including labels, line numbers, frames and visitMaxs, not only
     * real instructions.
     */
    public int getInstructionCount() {
        return this.recorded.size();
    }

    public boolean isEmpty() {
        return this.recorded.isEmpty();
    }

    /** Replays the recorded stream into {@code target}, including any max-stack/locals call. */
    public void replayTo(MethodVisitor target) {
        this.replayTo(target, false);
    }

    /**
     * Replays the recorded stream into {@code target}, dispatching each
     * captured call to the matching {@link MethodEmitter} method.  The
     * max-stack/locals call is left out when {@code skipMaxs} is {@code true}.
     */
    public void replayTo(MethodVisitor target, boolean skipMaxs) {
        // Each case reads args in the positions its visit method stored them, so changing a stored
        // argument order means changing the matching case. The recorded Label objects are the same
        // on every replay, so replaying twice into one method visits the same labels twice.
        for (VisitEvent ins : this.recorded) {
            switch(ins.kind) {
            case visitInsn:
                target.visitInsn((Integer)ins.args[0]);
                break;
            case visitIntInsn:
                target.visitIntInsn((Integer)ins.args[0], (Integer)ins.args[1]);
                break;
            case visitTypeInsn:
                target.visitTypeInsn((Integer)ins.args[0], (String)ins.args[1]);
                break;
            case visitFieldInsn:
                target.visitFieldInsn((Integer)ins.args[0], (String)ins.args[1], (String)ins.args[2], (String)ins.args[3]);
                break;
            case visitMethodInsn:
                target.visitMethodInsn((Integer)ins.args[0], (String)ins.args[1], (String)ins.args[2], (String)ins.args[3]);
                break;
            case visitLabel:
                target.visitLabel((Label)ins.args[0]);
                break;
            case visitLdcInsn:
                target.visitLdcInsn(ins.args[0]);
                break;
            case visitMultiANewArrayInsn:
                target.visitMultiANewArrayInsn((String)ins.args[0], (Integer)ins.args[1]);
                break;
            case visitMaxs:
                if (!skipMaxs) {
                    target.visitMaxs((Integer)ins.args[0], (Integer)ins.args[1]);
                }
                break;
            case visitLineNumber:
                target.visitLineNumber((Integer)ins.args[0], (Label)ins.args[1]);
                break;
            case visitLocalVariable:
                target.visitLocalVariable((String)ins.args[0], (String)ins.args[1], (String)ins.args[2], (Label)ins.args[3], (Label)ins.args[4], (Integer)ins.args[5]);
                break;
            case visitTryCatchBlock:
                target.visitTryCatchBlock((Label)ins.args[0], (Label)ins.args[1], (Label)ins.args[2], (String)ins.args[3]);
                break;
            case visitLookupSwitchInsn:
                target.visitLookupSwitchInsn((Label)ins.args[0], (int[])((int[])ins.args[1]), (Label[])((Label[])ins.args[2]));
                break;
            case visitTableSwitchInsn:
                target.visitTableSwitchInsn((Integer)ins.args[0], (Integer)ins.args[1], (Label)ins.args[2], (Label[])((Label[])ins.args[3]));
                break;
            case visitFrame:
                target.visitFrame((Integer)ins.args[0], (Integer)ins.args[1], (Object[])((Object[])ins.args[2]), (Integer)ins.args[3], (Object[])((Object[])ins.args[4]));
                break;
            case visitVarInsn:
                target.visitVarInsn((Integer)ins.args[0], (Integer)ins.args[1]);
                break;
            case visitJumpInsn:
                target.visitJumpInsn((Integer)ins.args[0], (Label)ins.args[1]);
                break;
            case visitIincInsn:
                target.visitIincInsn((Integer)ins.args[0], (Integer)ins.args[1]);
                break;
            // Kinds without a case here produce nothing on replay.
            default:
                break;
            }
        }

    }
}
