/*
 * Feeds a method body into a signature StringBuilder, one entry per instruction: the opcode, then
 * its operands with anonymous-class indexes masked, before the instruction is passed on. When
 * ClassSignatureVisitor builds it, the builder is shared, so every body of a class ends up in that
 * class's single digest. The two-argument constructor gives a private builder for a per-method
 * digest from getDigest. Labels, jump and switch targets and bootstrap handles are left out.
 */
package com.talnolio.javarebel;

public class SignatureMethodVisitor2 extends LocalShiftAdapter {

    protected final StringBuilder signature;

    protected final ReloadModule context;
    protected final String className;

    SignatureMethodVisitor2(MethodVisitor mv, String className,
            AbstractClassRewriter cv, ReloadModule context, StringBuilder signature) {
        super(mv, cv);
        this.signature = signature;
        this.className = className;
        this.context = context;
    }
    
    SignatureMethodVisitor2(MethodVisitor mv, AbstractClassRewriter cv) {
        // Class name and ReloadModule come from the rewriter, and the builder is new, so nothing
        // is shared with other methods.
        this(mv, cv.getClassName(), cv, cv.getSourceInfo(), new StringBuilder());
    }

    public String getDigest() {
        return InnerClassParser.md5Digest(signature);
    }

    @Override
    public void visitMethodInsnShift(int opcode, String owner, String name, String desc) {
        // The method name is appended without masking, unlike owner and descriptor.
        signature.append(opcode).append(InnerClassParser.maskAnonymousIndexes(owner)).append(name).append(InnerClassParser.maskAnonymousIndexes(desc));
        super.visitMethodInsnShift(opcode, owner, name, desc);
    }

    @Override
    public void visitMethodInsnGuard(int opcode, String owner, String name,
            String desc) {
        String accessorName = name;
        if (name.startsWith("access$")) {
            // Accessor calls are recorded under the name the ReloadModule resolves for owner and
            // name, falling back to the raw name when it returns null.
            accessorName = context.resolveAccessor(owner, name);
            if (accessorName == null)
                accessorName = name;
        }
        signature.append(opcode).append(InnerClassParser.maskAnonymousIndexes(owner)).append(accessorName)
                .append(InnerClassParser.maskAnonymousIndexes(desc));
        super.visitMethodInsnGuard(opcode, owner, name, desc);
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        // 132: IINC
        signature.append(132).append(var).append(increment);
        super.visitIincInsn(var, increment);
    }

    @Override
    public void visitInsn(int opcode) {
        signature.append(opcode);
        super.visitInsn(opcode);
    }

    @Override
    public void visitLocalVarInsn(int opcode, int var) {
        // NB! only opcode matters as exposed like this through
        // shifting, not numbers that may be shifted
        signature.append(opcode).append(opcode);
        super.visitLocalVarInsn(opcode, var);
    }

    @Override
    public void visitJumpInsnGuard(int opcode, Label label) {
        // Only the opcode is kept; the target label is not part of the signature.
        signature.append(opcode);
        super.visitJumpInsnGuard(opcode, label);
    }

    /**
     * String.valueOf turns any constant into text, so the string constant a/B$2 appends 18a/B#X
     * and an Integer 5 appends 185.
     */
    @Override
    public void visitLdcInsn(Object cst) {
        // 18: LDC
        signature.append(18).append(InnerClassParser.maskAnonymousIndexes(String.valueOf(cst)));
        super.visitLdcInsn(cst);
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        // 171: LOOKUPSWITCH
        signature.append(171);
        // Keys are appended one after another; their branch labels and the default label are
        // skipped.
        for (int k : keys) {
            signature.append(k);
        }
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        // 197: MULTIANEWARRAY
        signature.append(197).append(InnerClassParser.maskAnonymousIndexes(desc)).append(dims);
        super.visitMultiANewArrayInsn(desc, dims);
    }

    /**
     * Only the key range is recorded: for min 0 and max 3 this appends 17003.
     */
    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        // 170: TABLESWITCH
        signature.append(170).append(min).append(max);
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitTypeInsnGuard(int opcode, String type) {
        signature.append(opcode).append(InnerClassParser.maskAnonymousIndexes(type));
        super.visitTypeInsnGuard(opcode, type);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        // Unlike visitLocalVarInsn, the slot number is included here, so opcode 25 on slot 1
        // appends 251.
        signature.append(opcode).append(var);
        super.visitVarInsn(opcode, var);
    }

    /**
     * The bootstrap handle and its arguments are not recorded, only name and descriptor.
     */
    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        // 186: INVOKEDYNAMIC
        signature.append(186).append(InnerClassParser.maskAnonymousIndexes(name))
                .append(InnerClassParser.maskAnonymousIndexes(desc));
        super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }
}
