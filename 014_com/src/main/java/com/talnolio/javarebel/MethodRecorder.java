/*
 * Records the instruction-level visitor calls of one method body into an ordered list, so the body
 * can later be replayed into another MethodVisitor, optionally without its maxs. The super call
 * passes no delegate, so nothing is forwarded while recording. Each label goes through remapLabel,
 * which can swap originals for clones kept in labelMap, while visitedLabels holds the originals
 * seen by visitLabel for containsLabel. Annotation, attribute, code-start and end events are not
 * stored. setInfo and its getters only carry names alongside the recording.
 */
package com.talnolio.javarebel;

public class MethodRecorder extends MethodVisitor {

    public MethodRecorder() {
        // Label cloning is on by default.
        this(true);
    }

    public MethodRecorder(boolean cloneLabels) {
        // 327680 is the ASM5 API level
        super(Opcodes.ASM5, null);
        this.cloneLabels = cloneLabels;
    }

    /**
     * Zero until a visitMaxs call has been recorded; afterwards it holds the values from the
     * latest such call.
     */
    public int getMaxLocals() {
        return this.maxLocals;
    }

    public int getMaxStack() {
        return this.maxStack;
    }

    /**
     * Package-private; stores the three strings as given, without checks, for the getters.
     */
    void setInfo(String declaringName, String memberName, String signature) {
        this.declaringName = declaringName;
        this.memberName = memberName;
        this.signature = signature;
    }

    public String getMemberName() {
        return this.memberName;
    }

    public String getDeclaringName() {
        return this.declaringName;
    }

    String getSignature() {
        return this.signature;
    }

    private String declaringName;
	private String memberName;
    private String signature;

	/**
	 * Copied from the last visitMaxs call; clear leaves them unchanged.
	 */
	private int maxStack;
    private int maxLocals;

    /**
     * Fixed at construction; when false, labels are recorded and replayed as the very objects
     * passed in.
     */
    private final boolean cloneLabels;
    /**
     * Recorded calls in arrival order; replay walks it front to back, reproducing the original
     * visit order.
     */
    private final ArrayCollection<VisitorCall> instructions = new ArrayCollection<VisitorCall>();

    /**
     * Original label to clone; filled only when cloneLabels is true and never emptied by clear.
     */
    private final DefaultHashMap<Label, Label> labelMap = new DefaultHashMap<Label, Label>();
    /**
     * Holds the originals passed to visitLabel, not their clones, so containsLabel must be asked
     * with an original label.
     */
    private final HashSetBase<Label> visitedLabels = new HashSetBase<Label>();

    /**
     * Returning null here and in the two annotation methods below gives the caller no visitor for
     * the annotation contents, so none of it is recorded.
     */
    @Override
    public AnnotationVisitor visitAnnotationDefault() {
        return null;
    }
    @Override
    public AnnotationVisitor visitAnnotation(String s, boolean b) {
        return null;
    }
    @Override
    public AnnotationVisitor visitParameterAnnotation(int i, String s, boolean b) {
        return null;
    }
    /**
     * Attributes, visitCode and visitEnd are accepted and dropped, so replay never emits them.
     */
    @Override
    public void visitAttribute(Attribute attribute) { }
    @Override
    public void visitCode() { }
    @Override
    public void visitEnd() { }
    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) { }
    @Override
    public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
        // Local and stack arrays are copied through remapFrameValues, so labels inside frames
        // point at the same clones as the matching visitLabel.
        instructions.add(new VisitorCall(InsnVisitType.visitFrame, type, numLocal, remapFrameValues(local), numStack, remapFrameValues(stack)));
    }
    /**
     * Null stays null; otherwise builds a same-length array, replacing Label entries with their
     * mapped labels and keeping every other entry unchanged.
     */
    private Object[] remapFrameValues(Object[] data) {
        if (data == null) return null;
        Object[] res = new Object[data.length];
        for (int i = 0; i < data.length; i++) {
            Object v = data[i];
            if (v instanceof Label) {
                res[i] = remapLabel((Label)v);
            } else {
                res[i] = v;
            }
        }
        return res;
    }
    @Override
    public void visitMaxs(int stack, int locals) {
        // Recorded like any other call so replay can emit it, and also stored in the fields read
        // by getMaxStack and getMaxLocals.
        instructions.add(new VisitorCall(InsnVisitType.visitMaxs, stack, locals));
        this.maxStack = stack;
        this.maxLocals = locals;
    }
    @Override
    public void visitVarInsn(int opcode, int varIndex) {
        instructions.add(new VisitorCall(InsnVisitType.visitVarInsn, opcode, varIndex));
    }
    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // Remapping happens at record time, so a forward jump to L and the later visitLabel(L)
        // both store the same clone L'.
        instructions.add(new VisitorCall(InsnVisitType.visitJumpInsn, opcode, remapLabel(label)));
    }
    @Override
    public void visitIincInsn(int varIndex, int increment) {
        instructions.add(new VisitorCall(InsnVisitType.visitIincInsn, varIndex, increment));
    }
    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        // The default label and each case label are remapped; the varargs array is rebuilt by
        // remapLabels rather than kept.
        instructions.add(new VisitorCall(InsnVisitType.visitTableSwitchInsn, min, max, remapLabel(dflt), remapLabels(labels)));
    }
    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        // The keys array is stored by reference, while the label array is rebuilt with clones.
        instructions.add(new VisitorCall(InsnVisitType.visitLookupSwitchInsn, remapLabel(dflt), keys, remapLabels(labels)));
    }
    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        // All three labels share the map used by jumps, so the handler clone matches the one
        // recorded by visitLabel.
        instructions.add(new VisitorCall(InsnVisitType.visitTryCatchBlock, remapLabel(start), remapLabel(end), remapLabel(handler), type));
    }
    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        instructions.add(new VisitorCall(InsnVisitType.visitLocalVariable, name, desc, signature, remapLabel(start), remapLabel(end), index));
    }
    @Override
    public void visitLineNumber(int line, Label start) {
        instructions.add(new VisitorCall(InsnVisitType.visitLineNumber, line, remapLabel(start)));
    }
    @Override
    public void visitInsn(int opcode) {
        instructions.add(new VisitorCall(InsnVisitType.visitInsn, opcode));
    }
    @Override
    public void visitIntInsn(int opcode, int operand) {
        instructions.add(new VisitorCall(InsnVisitType.visitIntInsn, opcode, operand));
    }
    @Override
    public void visitTypeInsn(int opcode, String txt) {
        instructions.add(new VisitorCall(InsnVisitType.visitTypeInsn, opcode, txt));
    }
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        instructions.add(new VisitorCall(InsnVisitType.visitFieldInsn, opcode, owner, name, desc));
    }
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        instructions.add(new VisitorCall(InsnVisitType.visitMethodInsn, opcode, owner, name, desc, itf));
    }
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Only the five-argument form is recorded; this four-argument form throws, so callers must
        // pass the interface flag.
        throw new UnsupportedOperationException();
    }
    @Override
    public void visitLabel(Label label) {
        // The original label goes into visitedLabels, while the recorded call gets its clone.
        visitedLabels.add(label);
        instructions.add(new VisitorCall(InsnVisitType.visitLabel, remapLabel(label)));
    }
    @Override
    public void visitLdcInsn(Object value) {
        instructions.add(new VisitorCall(InsnVisitType.visitLdcInsn, value));
    }
    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        instructions.add(new VisitorCall(InsnVisitType.visitMultiANewArrayInsn, desc, dims));
    }

    /**
     * True if visitLabel was called with this exact original label since construction; clear does
     * not reset it.
     */
    public boolean containsLabel(Label label) {
        return visitedLabels.contains(label);
    }

    private Label[] remapLabels(Label[] labels) {
        Label[] newLabels = new Label[labels.length];
        for (int i = 0; i < labels.length; i++) {
            newLabels[i] = remapLabel(labels[i]);
        }
        return newLabels;
    }

    // When cloning, each original label is mapped to one fresh label.
    private Label remapLabel(Label from) {
        // Without cloning the label passes through unchanged, and labelMap stays empty.
        if (!cloneLabels) return from;
        Label label = labelMap.get(from);
        // A null lookup means this original has not been seen yet; the fresh label is stored so
        // every later occurrence maps to it.
        if (label == null) {
            label = new Label();
            labelMap.put(from, label);
        }
        return label;
    }

    public void clear() {
        // Empties only the recorded calls. labelMap, visitedLabels, maxStack and maxLocals keep
        // their contents, so recording again reuses the same clones for the same original labels.
        instructions.clear();
    }

    public int size() {
        return instructions.size();
    }

    public boolean isEmpty() {
        return instructions.isEmpty();
    }

    public void replay(MethodVisitor visitor) {
        replay(visitor, false);
    }

    // Replays the recorded calls; visitMaxs is skipped when inlined.
    public void replay(MethodVisitor visitor, boolean isInlined) {
        // Each case casts call.args back in the order its visit method stored them, so each
        // VisitorCall constructor call above and its case here must stay in step. Every call type
        // recorded above has a matching case.
        for (VisitorCall call : instructions) {
            switch (call.type) {
                case visitFrame:
                    visitor.visitFrame((int) call.args[0], (int) call.args[1], (Object[]) call.args[2], (int) call.args[3], (Object[]) call.args[4]);
                    break;
                case visitInsn:
                    visitor.visitInsn((int) call.args[0]);
                    break;
                case visitIincInsn:
                    visitor.visitIincInsn((int) call.args[0], (int) call.args[1]);
                    break;
                case visitIntInsn:
                    visitor.visitIntInsn((int) call.args[0], (int) call.args[1]);
                    break;
                case visitVarInsn:
                    visitor.visitVarInsn((int) call.args[0], (int) call.args[1]);
                    break;
                case visitTypeInsn:
                    visitor.visitTypeInsn((int) call.args[0], (String) call.args[1]);
                    break;
                case visitFieldInsn:
                    visitor.visitFieldInsn((int) call.args[0], (String) call.args[1], (String) call.args[2], (String) call.args[3]);
                    break;
                case visitMethodInsn:
                    visitor.visitMethodInsn((int) call.args[0], (String) call.args[1], (String) call.args[2], (String) call.args[3], (boolean) call.args[4]);
                    break;
                case visitJumpInsn:
                    visitor.visitJumpInsn((int) call.args[0], (Label) call.args[1]);
                    break;
                case visitLabel:
                    visitor.visitLabel((Label) call.args[0]);
                    break;
                case visitLdcInsn:
                    visitor.visitLdcInsn(call.args[0]);
                    break;
                case visitMultiANewArrayInsn:
                    visitor.visitMultiANewArrayInsn((String) call.args[0], (int) call.args[1]);
                    break;
                case visitTableSwitchInsn:
                    visitor.visitTableSwitchInsn((int) call.args[0], (int) call.args[1], (Label) call.args[2], (Label[]) call.args[3]);
                    break;
                case visitMaxs:
                    if (!isInlined) {
                        visitor.visitMaxs((int) call.args[0], (int) call.args[1]);
                    }
                    break;
                case visitLineNumber:
                    visitor.visitLineNumber((int) call.args[0], (Label) call.args[1]);
                    break;
                case visitLocalVariable:
                    visitor.visitLocalVariable((String) call.args[0], (String) call.args[1], (String) call.args[2], (Label) call.args[3], (Label) call.args[4], (int) call.args[5]);
                    break;
                case visitTryCatchBlock:
                    visitor.visitTryCatchBlock((Label) call.args[0], (Label) call.args[1], (Label) call.args[2], (String) call.args[3]);
                    break;
                case visitLookupSwitchInsn:
                    visitor.visitLookupSwitchInsn((Label) call.args[0], (int[]) call.args[1], (Label[]) call.args[2]);
                    break;
            }
        }
    }

}
