/*
 * Passes each instruction unchanged to the next visitor and appends a text fingerprint of it to a
 * buffer; getTrace returns the MD5 hex of that buffer. Each entry is the opcode followed by
 * operands. Owners, descriptors, invokedynamic names and constant text go through
 * stripAnonymousIndex. Jump and switch targets, labels and line numbers add nothing, so methods
 * that differ only in those give the same hash.
 */
package com.talnolio.javarebel;

public class TraceMethodAdapter extends MethodAdapter {

    protected final StringBuffer trace;

    /**
     * Shared with subclasses: MethodTraceRecorder writes hashes into it, and visitMethodInsn reads
     * from it.
     */
    protected final SignatureHashTable names;

    TraceMethodAdapter(MethodVisitor v, SignatureHashTable names, StringBuffer trace) {
        super(v);
        this.trace = trace;
        this.names = names;
    }

    public String getTrace() {
        // Hashes the buffer as it is now, so a call before visitEnd covers only the instructions
        // seen so far.
        return SignatureHashTable.md5Hex(trace);
    }

    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        trace.append(opcode).append(SignatureHashTable.stripAnonymousIndex(owner)).append(name)
                .append(SignatureHashTable.stripAnonymousIndex(desc));

        super.visitFieldInsn(opcode, owner, name, desc);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean intf) {

        String name2 = name;
        // We need to convert access$xxx methods to original names
        if (name.startsWith("access$")) {
            name2 = names.get(owner, name);
            if (name2 == null) {
                name2 = name;
            }
        }

        trace.append(opcode).append(SignatureHashTable.stripAnonymousIndex(owner)).append(name2)
                .append(SignatureHashTable.stripAnonymousIndex(desc));

        super.visitMethodInsn(opcode, owner, name, desc, intf); // use unmodified names
    }

    public void visitIincInsn(int var, int increment) {
        // 132 is the iinc opcode, which this visitor method does not receive as a parameter.
        trace.append(132).append(var).append(increment);
        super.visitIincInsn(var, increment);
    }

    public void visitInsn(int opcode) {
        trace.append(opcode);
        super.visitInsn(opcode);
    }

    public void visitIntInsn(int opcode, int operand) {
        trace.append(opcode).append(operand);
        super.visitIntInsn(opcode, operand);
    }

    public void visitJumpInsn(int opcode, Label label) {
        trace.append(opcode);
        super.visitJumpInsn(opcode, label);
    }

    public void visitLdcInsn(Object cst) {
        // 18 is ldc; every constant kind is recorded as its String.valueOf text.
        trace.append(18).append(SignatureHashTable.stripAnonymousIndex(String.valueOf(cst)));
        super.visitLdcInsn(cst);
    }

    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        // 171 is lookupswitch; keys are recorded, but the target labels and the default are not.
        trace.append(171);
        for (int i = 0; i < keys.length; i++) {
            trace.append(keys[i]);
        }
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    public void visitMultiANewArrayInsn(String desc, int dims) {
        trace.append(197).append(SignatureHashTable.stripAnonymousIndex(desc)).append(dims);
        super.visitMultiANewArrayInsn(desc, dims);
    }

    public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
        // 170 is tableswitch; only the key range is recorded.
        trace.append(170).append(min).append(max);
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    public void visitTypeInsn(int opcode, String desc) {
        trace.append(opcode).append(SignatureHashTable.stripAnonymousIndex(desc));
        super.visitTypeInsn(opcode, desc);
    }

    public void visitVarInsn(int opcode, int var) {
        trace.append(opcode).append(var);
        super.visitVarInsn(opcode, var);
    }

    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object[] bsmArgs) {
        // 186 is invokedynamic; the bootstrap handle and its arguments are not part of the trace.
        trace.append(186).append(SignatureHashTable.stripAnonymousIndex(name))
            .append(SignatureHashTable.stripAnonymousIndex(desc));
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }
}
