package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A control-flow graph node: an analysis frame that also holds its edges
 * to other nodes.
 */
class FlowNode extends Frame<FlowValue> {
    Set<FlowNode> successors = new HashSet<FlowNode>(1),
        predecessors = new HashSet<FlowNode>(1),
        dominators = new HashSet<FlowNode>(1);
    int index;

    // Set from frame information when available; -1 otherwise.
    int stackSize = -1;
    Object[] frameStack;

    FlowNode(Frame<? extends FlowValue> src) {
        super(src);
    }

    FlowNode(int i,int j) {
        super(i,j);
    }

    public int stackSize() {
        // Until a frame is applied, the local count stands in for the frame size.
        return stackSize > -1 ? stackSize : getLocals();
    }

    @Override
    public void execute(Instruction insn, ValueInterpreter<FlowValue> interpreter) throws AnalysisException {
        // On a constructor call, replace the uninitialized objectref in
        // locals and stack by a fresh initialized value.
        if (183 == insn.getOpcode()) {
            MethodInsn invoc = (MethodInsn) insn;
            // i is the index of the top value. Example: with 5 stack values and two arguments, the
            // objectref sits at index 2.
            int i = getStackSize() - 1;
            int argCount = TypeDescriptor.getArgumentTypes(invoc.desc).length;
            if ("<init>".equals(invoc.name)) {
                FlowValue objectref = getStack(i - argCount);
                if (!objectref.initialized) {
                    FlowValue initialized = interpreter.newValue(objectref.getDescriptor());
                    for (int local = 0; local < getLocals(); local++) {
                        // Matched by identity, so only slots holding this very value are replaced.
                        // FlowValue.equals would also match other values of the same type.
                        if (getLocal(local) == objectref) {
                            setLocal(local, initialized);
                        }
                    }

                    // The stack is rebuilt from a copy, with the value replaced.
                    List<FlowValue> stack = new ArrayList<FlowValue>(getStackSize());
                    for (int s = 0; s < getStackSize(); s++) {
                        FlowValue current = getStack(s);
                        if (current == objectref) {
                            current = initialized;
                        }
                        stack.add(current);
                    }

                    // Done before super.execute, so the constructor call consumes the initialized
                    // value.
                    clearStack();
                    for (FlowValue value : stack) {
                        push(value);
                    }
                }
            }
        }
        super.execute(insn, interpreter);
    }

    void setFrame(FrameTrackingAdapter frame) {
        if (frame.locals != null) {
            // Stored without the extra entry after each long or double.
            frameStack = toFrameTypes(frame.locals);
        }
    }

    void applyFrame(FrameTrackingAdapter frame, int version, boolean verify) {
        setFrame(frame);
        // Beyond the stored frame types, nothing is applied unless both locals and stack are
        // present.
        if (frame.locals != null && frame.stack != null) {
            for (int i = 0; i < frame.locals.size(); i++) {
                Object localType = frame.locals.get(i);
                FlowValue local = getLocal(i);
                if (localType == Opcodes.NULL) {
                    // Clear locals that the frame marks as null.
                    if (local.getType() != TypeValue.EMPTY) {
                        setLocal(i, new FlowValue(TypeValue.EMPTY));
                    }
                } else if (localType instanceof String) {
                    TypeDescriptor t = TypeDescriptor.getObjectType((String)localType);
                    if (verify) {
                        local.restrict(t);
                    }
                    // Only for class file versions above 50.
                    if (version > 50) {
                        if (local.isReference()) {
                            local.getType().setType(t);
                        }
                    }
                }
            }

            // Overrides stackSize(), which the emitters use as the number of locals to save and
            // restore.
            stackSize = frame.locals.size();

            // Long and double take two frame entries but one stack value.
            for (int i = 0, j = 0; i < frame.stack.size(); i++, j++) {
                Object stackType = frame.stack.get(i);
                FlowValue stack = getStack(j);

                if (stackType instanceof String) {
                    TypeDescriptor t = TypeDescriptor.getObjectType((String)stackType);
                    if (verify) {
                        stack.restrict(t);
                    }

                    if (version > 50) {
                        if (stack.isReference()) {
                            stack.getType().setType(t);
                        }
                    }
                }

                if (stackType == Opcodes.LONG || stackType == Opcodes.DOUBLE) {
                    i++;
                }
            }
        }
    }

    // Skip the entry that follows each long or double.
    private static Object[] toFrameTypes(List<Object> l) {
        List<Object> out = new ArrayList<Object>();
        boolean removeNext = false;
        for (Object o : l) {
            if (!removeNext) {
                out.add(o);
            }
            // Example: entries a, LONG, b, c become a, LONG, c.
            removeNext = o == Opcodes.LONG || o == Opcodes.DOUBLE;
        }
        return out.toArray();
    }

    // Obtain frame element types either from the stored frame types if
    // present, or from the locals of this node.
    Object[] frameTypes() {
        if (frameStack != null) {
            return frameStack;
        }
        List<Object> types = new ArrayList<Object>();
        for (int i = 0; i < stackSize(); i++) {
            TypeDescriptor t = getLocal(i).getDescriptor();
            types.add(MethodSplitter.toConstant(t));
            // A two-slot type also takes the next local index. Example: int, long, then a
            // reference over four slots yields three types.
            if (t != null && t.getSize() == 2) {
                i++;
            }
        }
        return types.toArray();
    }
}
