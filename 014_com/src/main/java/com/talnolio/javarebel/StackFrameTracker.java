/*
 * Simulates each visited instruction on a symbolic frame while passing it on to the delegate
 * visitor, so the types on the operand stack and in the locals are known at every point. Primitive
 * types and TOP are Opcodes constants, references are internal names or array descriptors, and
 * objects created by NEW but not yet constructed are Labels. The constructor seeds the locals from
 * the method descriptor, and visitFrame replaces the whole frame. Each instruction visitor
 * forwards first, then calls simulateInsn or applies its own stack logic. At jumps and labels the
 * frame is recorded in a per-label BranchState.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.Opcodes.DOUBLE;
import static com.talnolio.javarebel.Opcodes.FLOAT;
import static com.talnolio.javarebel.Opcodes.INTEGER;
import static com.talnolio.javarebel.Opcodes.LONG;
import static com.talnolio.javarebel.Opcodes.NULL;
import static com.talnolio.javarebel.Opcodes.TOP;
import static com.talnolio.javarebel.Opcodes.UNINITIALIZED_THIS;

import java.util.List;
import java.util.Map;

/**
 * Tracks the types on the operand stack and in the local variables while the
 * instructions of a method are visited.
 */
public class StackFrameTracker extends DelegatingMethodVisitor {

    private static final CoreLogger LOG = CoreLogger.getInstance("Transform");
    
    /**
     * One BranchState per jump target or visited label, created on first use by stateAt; visitEnd
     * scans these for trace logging.
     */
    private DefaultHashMap<Label, BranchState> conflictStates = new DefaultHashMap<Label, BranchState>();
    /**
     * Maps a label that marks the position of a NEW to the internal name of the created class, so
     * a constructor call can turn the label placeholder back into a type.
     */
    private final Map<Label, String> newTypes;
    /**
     * Labels visited since the last simulated instruction; they all mark the position of the next
     * instruction, and each simulated instruction resets the list to null.
     */
    private List<Label> newLabels;
    
    /**
     * Running maxima of the stack height and of the highest local index touched, merged with the
     * delegate's values in visitMaxs.
     */
    private int maxStack;
    private int maxLocals;
    private String methodName;
    private String ownerName;
    /**
     * The current frame; a long or double takes two entries, its type followed by TOP, so stack
     * heights and local indexes count JVM slots.
     */
    public List<Object> locals;
    public List<Object> stack;
    private final ReloadableClassVisitor2 context;
    
    public ReloadableClassVisitor2 getContext() {
      return context;
    }
    
    /**
     * Returns the branch state for the specified label. Creates one if it does not yet exist.
     */
    private BranchState stateAt(Label label) {
      // Every call counts as one more entry into the label through recordEntry, whether it comes
      // from a jump or from falling through; only the first entry's stack and locals are copied
      // into the state.
      BranchState state = conflictStates.get(label);
      if (state == null) {
        state = new BranchState(getContext());
        conflictStates.put(label, state);
      }
      state.recordEntry(stack, locals);
      return state;
    }
    
    /**
     * Merge the state into this label.
     */
    private void mergeLabel(Label label) {
        // The fall-through path is recorded first. Then restoreState replaces the current stack
        // and locals with the first entry's copies when the label has more than one entry and the
        // context's isAtLeastJava6 check is false; otherwise the current frame stays.
        BranchState state = stateAt(label);
        state.restoreState(stack, locals);
    }

    public StackFrameTracker(String ownerName, int access, String methodName, String methodDesc, MethodVisitor methodVisitor,
            ReloadableClassVisitor2 context) {
        super(methodVisitor);
        this.ownerName = ownerName;
        this.methodName = methodName;
        this.context = context;

        locals = new ArrayCollection<Object>();
        stack = new ArrayCollection<Object>();
        newTypes = new DefaultHashMap<Label, String>();

        // Initialize local variables.
        if ((access & Opcodes.ACC_STATIC) == 0) {
            // not static, add this.
            if ("<init>".equals(methodName)) {
                // In a constructor, this stays UNINITIALIZED_THIS until the super or this
                // constructor call replaces it in visitMethodInsn.
                locals.add(UNINITIALIZED_THIS);
            } else {
                locals.add(ownerName);
            }
        }
        // Example: an instance method of "a/B" with descriptor "(JLjava/lang/String;[I)V" starts
        // with locals ["a/B", LONG, TOP, "java/lang/String", "[I"].
        TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(methodDesc);
        for (int i = 0; i < types.length; i++) {
            // Boolean, char, byte and short all widen to INTEGER in a frame; arrays keep their
            // full descriptor, while other references use the internal name.
            switch (types[i].getSort()) {
                case TypeDescriptor.BOOLEAN:
                case TypeDescriptor.CHAR:
                case TypeDescriptor.BYTE:
                case TypeDescriptor.SHORT:
                case TypeDescriptor.INT:
                    locals.add(INTEGER);
                    break;
                case TypeDescriptor.FLOAT:
                    locals.add(FLOAT);
                    break;
                case TypeDescriptor.LONG:
                    locals.add(LONG);
                    locals.add(TOP);
                    break;
                case TypeDescriptor.DOUBLE:
                    locals.add(DOUBLE);
                    locals.add(TOP);
                    break;
                case TypeDescriptor.ARRAY:
                    locals.add(types[i].getDescriptor());
                    break;
                default:
                    locals.add(types[i].getInternalName());
                    break;
            }
        }
    }

    /* @inheritDoc */
    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stackTags) {
        // The frame is forwarded first, then the tracked frame is replaced wholesale by the given
        // one, discarding whatever was simulated so far.
        if (super.mv != null) {
            super.mv.visitFrame(type, nLocal, local, nStack, stackTags);
        }
        if (locals != null) {
            locals.clear();
            stack.clear();
        } else {
            // When locals is null, new lists are created so that simulation resumes from this
            // frame.
            locals = new ArrayCollection<Object>();
            stack = new ArrayCollection<Object>();
        }
        addFrameTypes(nLocal, local, locals);
        addFrameTypes(nStack, stackTags, stack);
        // Only the stack maximum is updated here; maxLocals is left as it was.
        maxStack = Math.max(maxStack, stack.size());
    }

    private static void addFrameTypes(int n, final Object[] types, final List<Object> frame) {
        for (int i = 0; i < n; i++) {
            Object t = types[i];
            frame.add(t);
            // Frame entries list a long or double once, so a TOP is appended after each to keep
            // one entry per slot; for example, [INTEGER, LONG] becomes [INTEGER, LONG, TOP].
            if (t == LONG || t == DOUBLE) {
              frame.add(TOP);
            }
        }
    }

    /* @inheritDoc */
    @Override
    public void visitInsn(int opcode) {
        if (super.mv != null) {
            super.mv.visitInsn(opcode);
        }
        simulateInsn(opcode, 0, null);
    }

    /* @inheritDoc */
    @Override
    public void visitIntInsn(int opcode, int operand) {
        if (super.mv != null) {
            super.mv.visitIntInsn(opcode, operand);
        }
        simulateInsn(opcode, operand, null);
    }

    /* @inheritDoc */
    @Override
    public void visitVarInsn(int opcode, int var) {
        if (super.mv != null) {
            super.mv.visitVarInsn(opcode, var);
        }
        simulateInsn(opcode, var, null);
    }

    /* @inheritDoc */
    @Override
    public void visitTypeInsn(int opcode, String type) {
        // The object created by NEW is represented on the stack by a label at the NEW's position.
        // If no label came after the previous instruction, a fresh one is made and emitted to the
        // delegate. Every pending label is mapped to the type, and simulateInsn pushes the first
        // of them.
        if (opcode == Opcodes.NEW) {
            if (newLabels == null) {
                Label label = new Label();
                newLabels = new ArrayCollection<Label>(3);
                newLabels.add(label);
                if (super.mv != null) {
                    super.mv.visitLabel(label);
                }
            }
            for (int i = 0; i < newLabels.size(); i++) {
                newTypes.put(newLabels.get(i), type);
            }
        }
        if (super.mv != null) {
            super.mv.visitTypeInsn(opcode, type);
        }
        simulateInsn(opcode, 0, type);
    }

    /* @inheritDoc */
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if (super.mv != null) {
            super.mv.visitFieldInsn(opcode, owner, name, desc);
        }
        // The field descriptor is passed as the string, so a GET pushes and a PUT pops a value of
        // the field's type and size.
        simulateInsn(opcode, 0, desc);
    }

    /* @inheritDoc */
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (super.mv != null) {
            super.mv.visitMethodInsn(opcode, owner, name, desc, itf);
        }
        try {
            // Arguments are popped by their total slot size, then the receiver for any non-static
            // call; for example, "(JI)V" pops three slots before the receiver.
            popDescriptorValues(desc);
            if (opcode != Opcodes.INVOKESTATIC) {
                Object theThis = pop();
                // A constructor call through INVOKESPECIAL initializes its receiver. Every copy of
                // the placeholder in locals and on the stack, compared by identity, becomes the
                // real type: the owner for UNINITIALIZED_THIS, or the type recorded in newTypes
                // for a NEW label. After NEW, DUP, INVOKESPECIAL, the remaining copy therefore
                // holds the class name.
                if (opcode == Opcodes.INVOKESPECIAL && name.charAt(0) == '<') {
                    Object type;
                    if (theThis == UNINITIALIZED_THIS) {
                        type = owner;
                    } else {
                        type = newTypes.get(theThis);
                    }
                    for (int i = 0; i < locals.size(); i++) {
                        if (locals.get(i) == theThis) {
                            locals.set(i, type);
                        }
                    }
                    for (int i = 0; i < stack.size(); i++) {
                        if (stack.get(i) == theThis) {
                            stack.set(i, type);
                        }
                    }
                }
            }
            // The return type is pushed last, and void pushes nothing. newLabels is cleared here
            // because this method does not go through simulateInsn.
            pushDescriptorType(desc);
            newLabels = null;
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

    /* @inheritDoc */
    @Override
    public void visitJumpInsn(int opcode, Label label) {
        if (super.mv != null) {
            super.mv.visitJumpInsn(opcode, label);
        }
        // The condition operands are popped before the target's entry is recorded, so the saved
        // frame matches what the target sees; the fall-through frame is left as simulated.
        simulateInsn(opcode, 0, null);
        stateAt(label);
    }

    /* @inheritDoc */
    @Override
    public void visitLabel(Label label) {
        if (super.mv != null) {
            super.mv.visitLabel(label);
        }
        // Consecutive labels accumulate, so all of them can be mapped to a NEW that directly
        // follows; the label then merges the frame through mergeLabel.
        if (newLabels == null) {
            newLabels = new ArrayCollection<Label>(3);
        }
        newLabels.add(label);
        mergeLabel(label);
    }

    /* @inheritDoc */
    @Override
    public void visitLdcInsn(Object cst) {
        if (super.mv != null) {
            super.mv.visitLdcInsn(cst);
        }
        // Long and double constants take two slots; a constant of any other kind pushes nothing
        // here.
        if (cst instanceof Integer) {
            push(INTEGER);
        } else if (cst instanceof Long) {
            push(LONG);
            push(TOP);
        } else if (cst instanceof Float) {
            push(FLOAT);
        } else if (cst instanceof Double) {
            push(DOUBLE);
            push(TOP);
        } else if (cst instanceof String) {
            push("java/lang/String");
        } else if (cst instanceof TypeDescriptor) {
            push("java/lang/Class");
        }
        // Cleared here because LDC does not go through simulateInsn.
        newLabels = null;
    }

    /* @inheritDoc */
    @Override
    public void visitIincInsn(int var, int increment) {
        if (super.mv != null) {
            super.mv.visitIincInsn(var, increment);
        }
        // IINC leaves the stack alone and only marks the local as INTEGER.
        simulateInsn(Opcodes.IINC, var, null);
    }

    /* @inheritDoc */
    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        if (super.mv != null) {
            super.mv.visitTableSwitchInsn(min, max, dflt, labels);
        }
        // Only the int key is popped by simulateInsn.
        simulateInsn(Opcodes.TABLESWITCH, 0, null);
    }

    /* @inheritDoc */
    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        if (super.mv != null) {
            super.mv.visitLookupSwitchInsn(dflt, keys, labels);
        }
        simulateInsn(Opcodes.LOOKUPSWITCH, 0, null);
    }

    /* @inheritDoc */
    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        if (super.mv != null) {
            super.mv.visitMultiANewArrayInsn(desc, dims);
        }
        // MULTIANEWARRAY reaches the default branch of simulateInsn, which pops dims counts and
        // pushes the array descriptor; for example, dims 2 with "[[I" pops two ints and pushes
        // "[[I".
        simulateInsn(Opcodes.MULTIANEWARRAY, dims, desc);
    }

    /** @inheritDoc */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        if (super.mv != null) {
            // The delegate gets the larger of the passed limits and the tracked ones, so it does
            // not get limits below what the simulation observed; without a delegate nothing
            // happens.
            this.maxStack = Math.max(this.maxStack, maxStack);
            this.maxLocals = Math.max(this.maxLocals, maxLocals);
            super.mv.visitMaxs(this.maxStack, this.maxLocals);
        }
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        // For trace logging only: each state with visitsBefore above zero and its visited flag set
        // is reported with visitCount minus visitsBefore, the entries recorded after its label was
        // merged.
        for (BranchState s : conflictStates.values()) {
            if (s.visitsBefore > 0 && s.visited) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("State still in conflict[{}] in {}.{}: {} entry points after label was visited", new Object[] {s.keepsState, ownerName, methodName, s.visitCount-s.visitsBefore});
                }
            }
        }
        
    }

    private Object getLocal(int x) {
        maxLocals = Math.max(maxLocals, x);
        // Reading past the tracked locals yields TOP rather than failing; maxLocals records the
        // highest index read, not a count.
        return x < locals.size() ? locals.get(x) : TOP;
    }

    private void setLocal(int x, Object t) {
        maxLocals = Math.max(maxLocals, x);
        // fill spaces up to this variable
        while (x >= locals.size()) {
            locals.add(TOP);
        }
        // A NULL store leaves the slot's existing non-null entry in place, so the slot keeps its
        // earlier type, which is TOP for a freshly padded slot.
        if (t == NULL && locals.get(x) != null) {
        } else {
            locals.set(x, t);
        }
    }

    private void push(Object t) {
        stack.add(t);
        // Each push updates the stack maximum; a long or double counts two because both of its
        // entries are pushed.
        maxStack = Math.max(maxStack, stack.size());
    }

    private void pushDescriptorType(String desc) {
        // Accepts either a method descriptor, where the return type after ')' is used, or a field
        // descriptor read from index 0.
        int i = (desc.charAt(0) == '(' ? desc.indexOf(')') + 1 : 0);
        switch (desc.charAt(i)) {
            case 'V':
                return;
            case 'Z':
            case 'C':
            case 'B':
            case 'S':
            case 'I':
                push(INTEGER);
                return;
            case 'F':
                push(FLOAT);
                return;
            case 'J':
                push(LONG);
                push(TOP);
                return;
            case 'D':
                push(DOUBLE);
                push(TOP);
                return;
            case '[':
                // Arrays are pushed as descriptors; for example, "()[I" pushes "[I".
                if (i == 0) {
                    push(desc);
                } else {
                    push(desc.substring(i, desc.length()));
                }
                break;
            default:
                // Object types drop the leading L and the trailing semicolon: "Ljava/lang/String;"
                // pushes "java/lang/String", and "(I)Ljava/util/List;" pushes "java/util/List".
                if (i == 0) {
                    push(desc.substring(1, desc.length() - 1));
                } else {
                    push(desc.substring(i + 1, desc.length() - 1));
                }
        }
    }

    private Object pop() {
        // An empty stack gives null rather than throwing, so simulation goes on even when the
        // frame was not fully tracked.
        if (!stack.isEmpty()) {
            return stack.remove(stack.size() - 1);
        }
        return null;
    }

    private void popN(int number) {
        int size = stack.size();
        // The lower bound is clamped at zero, so asking for more entries than exist just empties
        // the stack: with 2 entries and number 3, indexes 1 and 0 are removed.
        for (int i = size - 1, mi = Math.max(size - number, 0); i >= mi; i--) {
            stack.remove(i);
        }
    }

    private void popDescriptorValues(String desc) {
        char c = desc.charAt(0);
        if (c == '(') {
            int size = 0;
            // Argument sizes count a long or double as 2, matching the two entries pushed for
            // them.
            TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(desc);
            for (int i = 0; i < types.length; i++) {
                size += types[i].getSize();
            }
            popN(size);
        } else {
            // long or double input, 2x must pop
            if (c == 'J' || c == 'D') {
                // A field descriptor takes one or two slots, so a PUTSTATIC of a "J" field pops 2.
                popN(2);
            } else {
                popN(1);
            }
        }
    }

    private void simulateInsn(int opcode, int operand, String string) {
        // Nothing is simulated while locals is null.
        if (locals == null) {
            return;
        }
        switch(opcode) {
            // These opcodes leave the slot layout unchanged: negation and narrowing keep the type
            // on top, and GOTO, JSR, RET and RETURN consume nothing here.
            case Opcodes.NOP:
            case Opcodes.INEG:
            case Opcodes.LNEG:
            case Opcodes.FNEG:
            case Opcodes.DNEG:
            case Opcodes.I2B:
            case Opcodes.I2C:
            case Opcodes.I2S:
            case Opcodes.GOTO:
            case Opcodes.JSR:
            case Opcodes.RET:
            case Opcodes.RETURN:

                break;
            case Opcodes.ACONST_NULL:
                push(NULL);
                break;
            case Opcodes.ICONST_M1:
            case Opcodes.ICONST_0:
            case Opcodes.ICONST_1:
            case Opcodes.ICONST_2:
            case Opcodes.ICONST_3:
            case Opcodes.ICONST_4:
            case Opcodes.ICONST_5:
            case Opcodes.BIPUSH:
            case Opcodes.SIPUSH:
                push(INTEGER);
                break;
            case Opcodes.LCONST_0:
            case Opcodes.LCONST_1:
                push(LONG);
                push(TOP);
                break;
            case Opcodes.FCONST_0:
            case Opcodes.FCONST_1:
            case Opcodes.FCONST_2:
                push(FLOAT);
                break;
            case Opcodes.DCONST_0:
            case Opcodes.DCONST_1:
                push(DOUBLE);
                push(TOP);
                break;
            // Loads push whatever type the local currently holds, or TOP if it was never set.
            case Opcodes.ILOAD:
            case Opcodes.FLOAD:
            case Opcodes.ALOAD:
                push(getLocal(operand));
                break;
            // A long or double load pushes the stored type plus a TOP for its second slot.
            case Opcodes.LLOAD:
            case Opcodes.DLOAD:
                push(getLocal(operand));
                push(TOP);
                break;
            case Opcodes.IALOAD:
            case Opcodes.BALOAD:
            case Opcodes.CALOAD:
            case Opcodes.SALOAD:

                // Array loads pop the index and the array reference; for primitive elements the
                // popped array type is not consulted.
                popN(2);
                push(INTEGER);
                break;
            case Opcodes.LALOAD:
            // D2L pops a two-slot double and pushes a two-slot long, the same shape as LALOAD.
            case Opcodes.D2L:
                popN(2);
                push(LONG);
                push(TOP);
                break;
            case Opcodes.FALOAD:
                popN(2);
                push(FLOAT);
                break;
            case Opcodes.DALOAD:
            case Opcodes.L2D:
                popN(2);
                push(DOUBLE);
                push(TOP);
                break;
            // The element type comes from the array's descriptor with its leading '[' removed:
            // "[Ljava/lang/String;" yields "java/lang/String", and "[[I" yields "[I". Anything
            // that is not a string descriptor, such as NULL or a missing entry, is treated as
            // "[Ljava/lang/Object;".
            case Opcodes.AALOAD: {
                popN(1);
                Object v = pop();
                if (v == NULL || v == null || !(v instanceof String)) {
                    v = "[Ljava/lang/Object;";
                }
                pushDescriptorType(((String) v).substring(1));
                break;
            }
            case Opcodes.ISTORE:
            case Opcodes.FSTORE:
            case Opcodes.ASTORE:
                // One-slot store. If the slot before held a long or double, its second half has
                // just been overwritten, so that entry also becomes TOP.
                setLocal(operand, pop());
                if (operand > 0) {
                    Object v = getLocal(operand - 1);
                    if (v == LONG || v == DOUBLE) {
                        setLocal(operand - 1, TOP);
                    }
                }
                break;
            case Opcodes.LSTORE:
            case Opcodes.DSTORE:
                // The TOP entry is popped first, then the type; the following slot is set to TOP
                // for the second half.
                popN(1);
                setLocal(operand, pop());
                setLocal(operand + 1, TOP);
                if (operand > 0) {
                    Object v = getLocal(operand - 1);
                    if (v == LONG || v == DOUBLE) {
                        setLocal(operand - 1, TOP);
                    }
                }
                break;

            case Opcodes.IASTORE:
            case Opcodes.FASTORE:
            case Opcodes.AASTORE:
            case Opcodes.BASTORE:
            case Opcodes.CASTORE:
            case Opcodes.SASTORE:
                // Array stores pop the value, index and reference; a long or double value takes
                // two entries, which gives four in total.
                popN(3);
                break;
            case Opcodes.LASTORE:
            case Opcodes.DASTORE:
                popN(4);
                break;
            case Opcodes.POP:
            case Opcodes.IFEQ:
            case Opcodes.IFNE:
            case Opcodes.IFLT:
            case Opcodes.IFGE:
            case Opcodes.IFGT:
            case Opcodes.IFLE:
            case Opcodes.TABLESWITCH:
            case Opcodes.LOOKUPSWITCH:
            case Opcodes.IRETURN:
            case Opcodes.FRETURN:
            case Opcodes.ARETURN:
            case Opcodes.ATHROW:
            case Opcodes.MONITORENTER:
            case Opcodes.MONITOREXIT:
            case Opcodes.IFNULL:
            case Opcodes.IFNONNULL:
                // Each of these consumes one one-slot value: compares with zero or null, switch
                // keys, one-slot returns, throw and the monitor instructions.
                popN(1);
                break;
            case Opcodes.POP2:
            case Opcodes.IF_ICMPEQ:
            case Opcodes.IF_ICMPNE:
            case Opcodes.IF_ICMPLT:
            case Opcodes.IF_ICMPGE:
            case Opcodes.IF_ICMPGT:
            case Opcodes.IF_ICMPLE:
            case Opcodes.IF_ACMPEQ:
            case Opcodes.IF_ACMPNE:
            case Opcodes.LRETURN:
            case Opcodes.DRETURN:
                // Two slots: two ints or two references for the comparisons, or one long or
                // double.
                popN(2);
                break;
            // The DUP family works on raw entries, so DUP2 on a long copies both its type and its
            // TOP, as the JVM's slot-based DUP2 does.
            case Opcodes.DUP:
                Object top = pop();
                push(top);
                push(top);
                break;
            case Opcodes.DUP_X1: {
                Object v1 = pop();
                Object v2 = pop();
                push(v1);
                push(v2);
                push(v1);
                break;
            }
            case Opcodes.DUP_X2: {
                Object v1 = pop();
                Object v2 = pop();
                Object v3 = pop();
                push(v1);
                push(v3);
                push(v2);
                push(v1);
                break;
            }
            case Opcodes.DUP2: {
                Object v1 = pop();
                Object v2 = pop();
                push(v2);
                push(v1);
                push(v2);
                push(v1);
                break;
            }
            case Opcodes.DUP2_X1: {
                Object v1 = pop();
                Object v2 = pop();
                Object v3 = pop();
                push(v2);
                push(v1);
                push(v3);
                push(v2);
                push(v1);
                break;
            }
            case Opcodes.DUP2_X2: {
                Object v1 = pop();
                Object v2 = pop();
                Object v3 = pop();
                Object v4 = pop();
                push(v2);
                push(v1);
                push(v4);
                push(v3);
                push(v2);
                push(v1);
                break;
            }
            case Opcodes.SWAP: {
                Object v1 = pop();
                Object v2 = pop();
                push(v1);
                push(v2);
                break;
            }
            // L2I and D2I pop a two-slot value, and FCMPL and FCMPG pop two floats; all of them
            // push one int.
            case Opcodes.IADD:
            case Opcodes.ISUB:
            case Opcodes.IMUL:
            case Opcodes.IDIV:
            case Opcodes.IREM:
            case Opcodes.ISHL:
            case Opcodes.ISHR:
            case Opcodes.IUSHR:
            case Opcodes.IAND:
            case Opcodes.IOR:
            case Opcodes.IXOR:
            case Opcodes.L2I:
            case Opcodes.D2I:
            case Opcodes.FCMPL:
            case Opcodes.FCMPG:
                popN(2);
                push(INTEGER);
                break;
            case Opcodes.LADD:
            case Opcodes.LSUB:
            case Opcodes.LMUL:
            case Opcodes.LDIV:
            case Opcodes.LREM:
            case Opcodes.LAND:
            case Opcodes.LOR:
            case Opcodes.LXOR:
                // Two longs are four entries.
                popN(4);
                push(LONG);
                push(TOP);
                break;
            case Opcodes.FADD:
            case Opcodes.FSUB:
            case Opcodes.FMUL:
            case Opcodes.FDIV:
            case Opcodes.FREM:
            case Opcodes.L2F:
            case Opcodes.D2F:
                popN(2);
                push(FLOAT);
                break;
            case Opcodes.DADD:
            case Opcodes.DSUB:
            case Opcodes.DMUL:
            case Opcodes.DDIV:
            case Opcodes.DREM:
                popN(4);
                push(DOUBLE);
                push(TOP);
                break;
            // Long shifts pop an int shift count and a long, three entries in all.
            case Opcodes.LSHL:
            case Opcodes.LSHR:
            case Opcodes.LUSHR:
                popN(3);
                push(LONG);
                push(TOP);
                break;
            case Opcodes.IINC:
                setLocal(operand, INTEGER);
                break;
            case Opcodes.I2L:
            case Opcodes.F2L:
                popN(1);
                push(LONG);
                push(TOP);
                break;
            case Opcodes.I2F:
                popN(1);
                push(FLOAT);
                break;
            case Opcodes.I2D:
            case Opcodes.F2D:
                popN(1);
                push(DOUBLE);
                push(TOP);
                break;
            case Opcodes.F2I:
            case Opcodes.ARRAYLENGTH:
            case Opcodes.INSTANCEOF:
                popN(1);
                push(INTEGER);
                break;
            // Comparing two longs or two doubles pops four entries and pushes an int result.
            case Opcodes.LCMP:
            case Opcodes.DCMPL:
            case Opcodes.DCMPG:
                popN(4);
                push(INTEGER);
                break;
            case Opcodes.GETSTATIC:
                pushDescriptorType(string);
                break;
            case Opcodes.PUTSTATIC:
                popDescriptorValues(string);
                break;
            case Opcodes.GETFIELD:
                popN(1);
                pushDescriptorType(string);
                break;
            case Opcodes.PUTFIELD:
                popDescriptorValues(string);
                // PUTFIELD pops the value by its descriptor size, then the object reference.
                pop();
                break;
            case Opcodes.NEW:
                // The first label in newLabels is the placeholder whose identity visitMethodInsn
                // later matches to find the constructed object.
                push(newLabels.get(0));
                break;
            case Opcodes.NEWARRAY:
                pop();
                switch (operand) {
                    case Opcodes.T_BOOLEAN:
                        pushDescriptorType("[Z");
                        break;
                    case Opcodes.T_CHAR:
                        pushDescriptorType("[C");
                        break;
                    case Opcodes.T_BYTE:
                        pushDescriptorType("[B");
                        break;
                    case Opcodes.T_SHORT:
                        pushDescriptorType("[S");
                        break;
                    case Opcodes.T_INT:
                        pushDescriptorType("[I");
                        break;
                    case Opcodes.T_FLOAT:
                        pushDescriptorType("[F");
                        break;
                    case Opcodes.T_DOUBLE:
                        pushDescriptorType("[D");
                        break;
                    default:
                        // Any other operand, such as T_LONG, yields a long array.
                        pushDescriptorType("[J");
                        break;
                }
                break;
            case Opcodes.ANEWARRAY:
                pop();
                pushDescriptorType("[" + TypeDescriptor.getType(string));
                break;
            case Opcodes.CHECKCAST:
                pop();
                // CHECKCAST replaces the top entry with the cast type, turned into a descriptor so
                // that pushDescriptorType can strip it.
                pushDescriptorType(TypeDescriptor.getType(string).getDescriptor());
                break;
            default:
                // Reached by MULTIANEWARRAY, with operand holding the dimension count and string
                // the array descriptor.
                popN(operand);
                pushDescriptorType(string);

                break;
        }
        // Every simulated instruction ends the run of labels that could mark a following NEW.
        newLabels = null;
    }
}
