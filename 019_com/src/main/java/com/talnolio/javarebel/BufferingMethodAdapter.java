/*
 * Every visit call goes through selectPiece, which sends the instruction into the open piece, into
 * a newly opened piece, or into a scratch recorder that is never emitted. A PUTSTATIC to the
 * visited class closes the open piece and adds it to pieces. At RETURN each closed piece is
 * emitted in closing order, each behind its own check, and then the real RETURN follows.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

/**
 * Splits a method body into {@link RecordingMethodVisitor} pieces, each ending
 * with a {@code PUTSTATIC} to a field of the visited class.
 *
 * <p>On {@code RETURN} every piece is re-emitted, guarded by a runtime check
 * whether that field still needs to be initialised; instructions outside the
 * pieces are dropped.</p>
 */
public class BufferingMethodAdapter extends InstructionHookAdapter {
    /**
     * The class being visited.
     */
    private ReloadableClassVisitor context;

    BufferingMethodAdapter(MethodVisitor mv, ReloadableClassVisitor context) {
        super(mv);
        this.context = context;
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        // Any instruction except PUTSTATIC may open a piece. A PUTSTATIC only joins an open piece,
        // so with no piece open it lands in scratch; finishPiece then finds no current piece, and
        // the PUTSTATIC is dropped.
        RecordingMethodVisitor piece = this.selectPiece(opcode != 179);
        // GETSTATIC and PUTSTATIC on the visited class are recorded unchanged. Other field
        // instructions are first offered to the helper, which may write a replacement into the
        // piece.
        if ((opcode == 179 || opcode == 178) && owner.equals(this.context.getName())) {
            piece.visitFieldInsn(opcode, owner, name, desc);
            if (opcode == 179) {
                // Example: LDC followed by PUTSTATIC of field f closes one piece, [LDC, PUTSTATIC
                // f], under the name f.
                this.finishPiece(owner, name, desc);
            }
        } else if (!this.context.getHelper().rewriteInvoke(piece, opcode, owner, name, desc)) {
            piece.visitFieldInsn(opcode, owner, name, desc);
        }

    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        // Only NEW opens a piece. The type rewriter may record a replacement for the instruction
        // instead of the original.
        RecordingMethodVisitor piece = this.selectPiece(opcode == 187);
        if (!ReflectionRewriter.rewriteTypeCheck(piece, opcode, type, this.context.getClassLoader())) {
            piece.visitTypeInsn(opcode, type);
        }

    }

    @Override
    public void visitIincInsn(int var, int increment) {
        this.selectPiece(false).visitIincInsn(var, increment);
    }

    @Override
    public void visitInsn(int opcode) {
        RecordingMethodVisitor piece = this.selectPiece(true);
        piece.visitInsn(opcode);
        // The RETURN was also recorded into a piece that is never closed, so it is not replayed
        // here.
        if (opcode == 177) {
            for (RecordingMethodVisitor section : this.pieces) {
                // Class constant, field name and field descriptor are the three values the check
                // takes. A zero result makes the IFEQ skip that piece.
                BytecodeEmitHelper.emitPushClassConstant(this.mv, this.context.getName());
                BytecodeEmitHelper.emitLdcString(this.mv, section.getName());
                BytecodeEmitHelper.emitLdcString(this.mv, section.getDescriptor());
                StaticFieldEmitter.emitIsInterfaceFieldInitNeeded(this.mv);
                Label label = new Label();
                this.mv.visitJumpInsn(153, label);
                section.replayTo(this.mv);
                this.mv.visitLabel(label);
            }

            // RETURN is the only zero-operand instruction that reaches the underlying visitor
            // directly.
            super.visitInsn(opcode);
        }

    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        this.selectPiece(opcode != 188).visitIntInsn(opcode, operand);
    }

    @Override
    public void visitMethodInsn(int opcode, String type, String name, String desc) {
        this.selectPiece(opcode == 184).visitMethodInsn(opcode, type, name, desc);
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        this.selectPiece(true).visitJumpInsn(opcode, label);
    }

    @Override
    public void visitLdcInsn(Object cst) {
        this.selectPiece(true).visitLdcInsn(cst);
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        this.selectPiece(false).visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        this.selectPiece(false).visitMultiANewArrayInsn(desc, dims);
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        this.selectPiece(false).visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        this.selectPiece(true).visitVarInsn(opcode, var);
    }

    @Override
    public void visitLabel(Label label) {
        this.selectPiece(true).visitLabel(label);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        this.selectPiece(true).visitTryCatchBlock(start, end, handler, type);
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        this.selectPiece(false).visitLineNumber(line, start);
    }

    @Override
    public void visitMaxs(int stack, int local) {
        // Each check pushes three values at once, so the stack limit is at least 3.
        super.visitMaxs(Math.max(stack, 3), local);
    }

    private ArrayList<RecordingMethodVisitor> pieces = new ArrayList<RecordingMethodVisitor>();
    /**
     * Null after a PUTSTATIC closes a piece, until an instruction that opens pieces arrives.
     */
    private RecordingMethodVisitor currentPiece = null;
    /**
     * Takes instructions that arrive while no piece is open.
     */
    private final RecordingMethodVisitor scratchPiece = new RecordingMethodVisitor(false);

    private RecordingMethodVisitor selectPiece(boolean startNew) {
        // A request to open a piece is ignored while one is open, so a piece grows until a
        // PUTSTATIC closes it.
        if (startNew && (this.currentPiece == null || this.currentPiece == this.scratchPiece)) {
            this.currentPiece = new RecordingMethodVisitor(false);
        }

        return this.currentPiece == null ? this.scratchPiece : this.currentPiece;
    }

    /**
     * The RETURN code reads the field name and descriptor stored here back for the check on this
     * piece.
     */
    private void finishPiece(String type, String field, String desc) {
        if (this.currentPiece != null) {
            this.currentPiece.setMemberInfo(type, field, desc);
            this.pieces.add(this.currentPiece);
        }

        this.currentPiece = null;
    }

    private void resetPiece() {
        this.currentPiece = null;
    }
}
