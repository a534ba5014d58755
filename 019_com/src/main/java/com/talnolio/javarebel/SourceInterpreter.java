/*
 * Drives data-flow analysis by giving each stack or local value its slot size, 1 or 2, and the set
 * of instructions that may have produced it. Every operation returns a fresh value tagged with the
 * current instruction. At control-flow joins, merge unions the instruction sets and keeps the
 * smaller size, so a value ends up naming all its possible sources.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.Set;

public class SourceInterpreter extends Interpreter<SourceValue> implements Opcodes {

    public SourceInterpreter() {
        // Passes a fixed API level to Interpreter, and subclasses pick their own through the
        // protected constructor.
        super(262144);
    }
    
    protected SourceInterpreter(final int api) {
        super(api);
    }

    @Override
    public SourceValue newValue(final TypeDescriptor tp) {
        // Void occupies no slot and gives null. A null type still takes one slot.
        if (tp == TypeDescriptor.VOID_TYPE) {
            return null;
        }
        return new SourceValue((tp == null) ? 1 : tp.getSize());
    }

    @Override
    public SourceValue newOperation(final Instruction insn) {
        int size;
        switch (insn.getOpcode()) {
        case LCONST_0:
        case LCONST_1:            
        case DCONST_0:
        case DCONST_1:
            // Long and double constants fill two slots.
            size = 2;
            break;
        case LDC: {
            // long and double constants take two slots
            Object constant = ((LdcInsn) insn).constant;
            size = constant instanceof Long || constant instanceof Double ? 2 : 1;
            break;
        }
        case GETSTATIC:
            // The size comes from the field descriptor, so "J" or "D" gives 2 and any other type
            // gives 1.
            size = TypeDescriptor.getType(((FieldInsn)insn).descriptor).getSize();
            break;
        default:
            size = 1;
        }
        return new SourceValue(size, insn);
    }
        
    @Override
    public SourceValue copyOperation(final Instruction insn, final SourceValue value) {
        return new SourceValue(value.getSize(), insn);
    }

    @Override
    public SourceValue unaryOperation(final Instruction insn, final SourceValue value) {
        int size;
        switch (insn.getOpcode()) {
        case LNEG:
        case DNEG:
        case I2L:
        case I2D:
        case L2D:
        case F2L:
        case F2D:
        case D2L:
            // These produce a long or double. Narrowing ops such as L2I fall to the default of 1.
            size = 2;
            break;
        case GETFIELD:
            size = TypeDescriptor.getType(((FieldInsn)insn).descriptor).getSize();
            break;
        default:
            size = 1;
        }
        return new SourceValue(size, insn);
    }

    @Override
    public SourceValue binaryOperation(
        final Instruction insn,
        final SourceValue value1,
        final SourceValue value2)
    {
        int size;
        switch (insn.getOpcode()) {
        case LALOAD:
        case DALOAD:
        case LADD:
        case DADD:
        case LSUB:
        case DSUB:
        case LMUL:
        case DMUL:
        case LDIV:
        case DDIV:
        case LREM:
        case DREM:
        case LSHL:
        case LSHR:
        case LUSHR:
        case LAND:
        case LOR:
        case LXOR:
            // These produce a long or double, including long shifts with an int count. LCMP and
            // DCMPL yield an int and fall to the default.
            size = 2;
            break;
        default:
            size = 1;
        }
        return new SourceValue(size, insn);
    }

    @Override
    public SourceValue ternaryOperation(
        final Instruction insn,
        final SourceValue value1,
        final SourceValue value2,
        final SourceValue value3)
    {
        // Array stores come here and their result is unused, so size 1 is enough.
        return new SourceValue(1, insn);
    }

    @Override
    public SourceValue naryOperation(
        final Instruction insn,
        final List<? extends SourceValue> values)
    {
        int opcode = insn.getOpcode();
        int size;
        // MULTIANEWARRAY yields one array reference, and every other call takes its size from the
        // descriptor's return type.
        if (opcode == MULTIANEWARRAY) {
            size = 1;
        } else {
            String desc = (opcode == INVOKEDYNAMIC)
                ? ((InvokeDynamicInsn) insn).desc
                : ((MemberInsn) insn).descriptor;
            size = TypeDescriptor.getReturnType(desc).getSize();
        }
        return new SourceValue(size, insn);
    }

    @Override
    public void returnOperation(
        final Instruction insn,
        final SourceValue value,
        final SourceValue expected)
    {
    }

    @Override
    public SourceValue merge(final SourceValue v, final SourceValue w) {
        if (v.insns instanceof InsnSet && w.insns instanceof InsnSet) {
            Set<Instruction> insns = ((InsnSet)v.insns).merge((InsnSet)w.insns);
            // Returning v itself when nothing was added lets the caller see that the merge changed
            // nothing.
            if (insns == v.insns && v.size == w.size) {
                return v;
            } else {
                return new SourceValue(Math.min(v.size, w.size), insns);
            }
        }
        // Outside the InsnSet fast path, v is reused when it already covers w. Otherwise a new
        // union set is built with the smaller size.
        if (v.size == w.size && v.insns.containsAll(w.insns)) {
            return v;
        }
        Set<Instruction> s = new SimpleSet<Instruction>();
        s.addAll(v.insns);
        s.addAll(w.insns);
        return new SourceValue(Math.min(v.size, w.size), s);
    }
}
