/*
 * Wraps each value computed by a type interpreter in a FlowValue, then clears exactness on the
 * operands according to how each instruction uses them. A value stays exact only while every use
 * restricts it to the Object type. ATHROW, ARRAYLENGTH, GETFIELD, PUTSTATIC, PUTFIELD, ARETURN and
 * invocation operands are restricted to the type the instruction expects. AALOAD, AASTORE,
 * INVOKESPECIAL on Object and merges of distinct values clear the flag outright, and NEW
 * additionally marks its result uninitialized.
 */
package com.talnolio.javarebel;

import java.util.List;

/**
 * An interpreter that tracks initialization state and type exactness of
 * values, based on the instructions that consume them.
 */
class FlowInterpreter extends MappingInterpreter<FlowValue, TypeValue> {
    /**
     * Used by ARETURN: a returned value stays exact only when the declared return type is Object.
     */
    private final TypeDescriptor returnType;

    FlowInterpreter(int api, TypeInterpreter interpreter, TypeDescriptor returnType) {
        super(api, interpreter);
        this.returnType = returnType;
    }

    @Override
    public FlowValue newOperation(Instruction insn) throws AnalysisException {
        FlowValue v = (FlowValue) super.newOperation(insn);
        if (insn.getOpcode() == 187) {
            // Values created by NEW start uninitialized.
            v.initialized = false;
        }
        return v;
    }

    @Override
    protected FlowValue wrapValue(TypeValue type) {
        // A fresh FlowValue starts initialized and exact; the operations below only ever clear
        // these flags.
        return new FlowValue(type);
    }

    @Override
    protected TypeValue unwrapValue(FlowValue value) {
        return value.getType();
    }

    @Override
    public FlowValue unaryOperation(Instruction insn, FlowValue value) throws AnalysisException {
        // The operand, not the result, is restricted; the result is whatever the superclass
        // produced and is left as created.
        FlowValue result = (FlowValue) super.unaryOperation(insn, value);
        switch (insn.getOpcode()) {
            case 191: // ATHROW
                value.restrict(TypeInterpreter.throwableType);
                break;
            case 190: // ARRAYLENGTH
                value.restrict(TypeInterpreter.objectArrayType);
                break;
            case 180: // GETFIELD
                value.restrict(TypeDescriptor.getObjectType(((FieldInsn) insn).owner));
                break;
            case 176: // ARETURN
                value.restrict(returnType);
                break;
            case 179: // PUTSTATIC
                value.restrict(TypeDescriptor.getType(((FieldInsn) insn).desc));
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public FlowValue binaryOperation(Instruction insn, FlowValue value1, FlowValue value2) throws AnalysisException {
        FlowValue result = (FlowValue) super.binaryOperation(insn, value1, value2);
        switch (insn.getOpcode()) {
            case 50: // AALOAD
                value1.markNullable();
                break;
            case 181: // PUTFIELD
                FieldInsn field = (FieldInsn)insn;
                // Maintain restriction by field
                value1.restrict(TypeDescriptor.getObjectType(field.owner));
                value2.restrict(TypeDescriptor.getType(field.desc));
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public FlowValue ternaryOperation(Instruction insn, FlowValue value1, FlowValue value2, FlowValue value3) throws AnalysisException {
        FlowValue result = (FlowValue) super.ternaryOperation(insn, value1, value2, value3);
        // AASTORE: array and stored value are no longer exact.
        if (insn.getOpcode() == 83) {
            value1.markNullable();
            value3.markNullable();
        }
        return result;
    }

    @Override
    public FlowValue naryOperation(Instruction insn, List<? extends FlowValue> values) throws AnalysisException {
        FlowValue ret = (FlowValue) super.naryOperation(insn, values);
        if (insn.getOpcode() == 186) { // INVOKEDYNAMIC
            // Invokedynamic has no receiver, so its values map directly onto the descriptor's
            // argument types.
            setTypes(values, null, TypeDescriptor.getArgumentTypes(((InvokeDynamicInsn) insn).desc));
        } else if (insn.getOpcode() != 197){ // MULTIANEWARRAY
            // Every remaining invocation opcode arrives here, which is why the cast is to
            // MethodInsn. MULTIANEWARRAY is skipped because its operands are dimension counts, not
            // method arguments.
            MethodInsn invoc = (MethodInsn) insn;
            // Null target indicates a static invocation.
            TypeDescriptor dst = insn.getOpcode() == 184 ? null : TypeDescriptor.getObjectType(invoc.owner);
            // Example: INVOKEVIRTUAL on owner Foo with (ILjava/lang/String;)V and values [r, n, s]
            // restricts r by Foo, n by int and s by String, so all three lose exactness.
            setTypes(values, dst, TypeDescriptor.getArgumentTypes(invoc.desc));

            // INVOKESPECIAL on the Object type
            if (insn.getOpcode() == 183 && MethodSplitter.OBJECT_TYPE.equals(dst)) {
                values.get(0).markNullable();
            }
        }

        return ret;
    }

    /**
     * With no receiver, value i takes args[i]. With a receiver, value 0 takes dst and value i
     * takes args[i-1], so values must hold exactly one entry per descriptor argument plus the
     * receiver.
     */
    private static void setTypes(List<? extends FlowValue> values, TypeDescriptor dst, TypeDescriptor[] args) {
        int position = 0;
        for (FlowValue value : values) {
            TypeDescriptor type;
            if (dst == null) {
                // Static method invocation
                type = args[position];
            } else {
                if (position == 0) {
                    type = dst;
                } else {
                    type = args[position - 1];
                }
            }
            value.restrict(type);
            position++;
        }
    }

    @Override
    public FlowValue merge(FlowValue value1, FlowValue value2) {
        FlowValue merged = (FlowValue) super.merge(value1, value2);
        // Identity check: merging a value with itself keeps it exact, and if any of the three
        // types is TypeValue.EMPTY, by identity, all flags are left unchanged.
        if (value1 != value2) {
            if (value1.getType() != TypeValue.EMPTY
                    && value2.getType() != TypeValue.EMPTY && merged.getType() != TypeValue.EMPTY) {
                // Merging two distinct non-empty values makes all three inexact.
                value1.exact = false;
                value2.exact = false;
                merged.exact = false;
            }
        }
        return merged;
    }

}
