/*
 * Emits bytecode that packs a node's operand stack and locals into an Object array and later
 * unpacks them, and builds descriptors for stub methods taking such arrays. emitCall pushes a new
 * array sized from the node, emitInvoke fills it, and emitFrame reads it back into stack and
 * locals before popping it. The with-flag variants reserve slot 0 and shift every index by one.
 * Packing and unpacking must use the same offset and skip null-typed values the same way, or
 * indexes drift apart.
 */
package com.talnolio.javarebel;

/**
 * Responsible for emitting stub arguments and invocations, as well as
 * post-split frame state.
 */
class StubEmitter {
    final MethodSplitter analyzer;

    StubEmitter(MethodSplitter analyzer){
        this.analyzer = analyzer;
    }

    /**
     * Generate a descriptor string for a stub method based on its parameterization.
     */
    String descriptor(int args, int stack, boolean ret) {
        return "(" +
            (args != 0 ? "[Ljava/lang/Object;" : "") +
            (stack > 1 || ret ? "[Ljava/lang/Object;" : "") +
        ")" + (!ret && stack == 1 ? MethodSplitter.OBJECT_TYPE.getDescriptor() :
            ret ? analyzer.methodNode.descriptor.substring(analyzer.methodNode.descriptor.indexOf(')') + 1) :
            "V");
    }

    void emitCall(MethodVisitor emitter, FlowNode node) {
        emitArray(emitter, MethodSplitter.frameLength(node));
    }

    void emitCallWithFlag(MethodVisitor emitter, FlowNode node, boolean appendException) {
        emitArray(emitter, MethodSplitter.frameLength(node) + (appendException ? 1 : 0));
    }

    void emitInvoke(MethodVisitor emitter, FlowNode node) {
        emitStackArgs(emitter, node, 0);
    }

    void emitInvokeWithFlag(MethodVisitor emitter, FlowNode node, boolean appendException) {
        StackBuilder b = new StackBuilder(emitter, 8, "", "()V");
        int offset = 0;
        // Slot 0 gets a string constant; dup keeps the array on the stack after aastore, and
        // offset 1 moves every later value past that slot.
        if (appendException) {
            b.dup();
            b.pushInt(0);
            b.pushString("");
            b.aastore(TypeDescriptor.getType(Object.class));
            offset = 1;
        }
        emitStackArgs(emitter, node, offset);
    }

    void emitFrame(MethodVisitor emitter, FlowNode node) {
        emitFrameValues(emitter, node, 0);
    }

    void emitFrameWithFlag(MethodVisitor emitter, FlowNode node, boolean appendException) {
        emitFrameValues(emitter, node, appendException ? 1 : 0);
    }

    private void emitArray(MethodVisitor emitter, int len) {
        StackBuilder b = new StackBuilder(emitter, 8, "", "()V");
        b.pushInt(len);
        b.newArray(TypeDescriptor.getType(Object.class));
    }

    private void emitStackArgs(MethodVisitor emitter, FlowNode node, int offset) {
        StackBuilder b = new StackBuilder(emitter, 8, "", "()V");
        int stack = node.getStackTop();
        // node.stackSize() is the applied frame's local count when one exists, otherwise
        // getLocals().
        int args = node.stackSize();

        // The arg array is on top of the stack; each stack value beneath it
        // is moved into the array, from the top of the stack down.
        for (int i = 0; i < stack; i++) {
            FlowValue val = node.getStack(stack - i - 1);
            // Stack [.., null, arr]: swap then pop gives [.., arr]. The slot for this position is
            // left unset in the array.
            if (MethodSplitter.NULL_TYPE.equals(val.getDescriptor())){
                // Drop null values instead of storing them.
                b.swap();
                b.pop();
            } else {
                if (val.getSize() == 1) {
                    // Size 1, stack [.., v, arr]: dupX1 gives [.., arr, v, arr], and swap gives
                    // [.., arr, arr, v].
                    b.dupX1();
                    b.swap();
                } else {
                    // Size 2, stack [.., w, arr]: dupX2 twice gives [.., arr, arr, w, arr], and
                    // pop gives [.., arr, arr, w].
                    b.dupX2();
                    b.dupX2();
                    b.pop();
                }

                // Load and insert value after objectref
                b.pushInt(offset + stack - i - 1);
                if (val.getSize() == 1) {
                    b.swap();
                } else {
                    b.dupX2();
                    b.pop();
                }
                b.box(val.getDescriptor());
                b.aastore( TypeDescriptor.getType(Object.class));
            }
        }

        int vars = 0;
        // Locals follow the stack values, and vars counts only stored locals. Example: stack 2,
        // offset 1, locals int, null-typed, String go to slots 3 and 4.
        for (int i = 0; i < args; i++) {
            FlowValue val = node.getLocal(i);
            if (val.getDescriptor() != null && !MethodSplitter.NULL_TYPE.equals(val.getDescriptor())){
                b.dup();
                b.pushInt(offset + stack + vars++);
                b.loadLocal(i, val.getDescriptor());
                b.box(val.getDescriptor());
                b.aastore(TypeDescriptor.getType(Object.class));
            }
        }
    }

    void emitFrameValues(MethodVisitor emitter, FlowNode node, int offset) {
        StackBuilder b = new StackBuilder(emitter, 8, "", "()V");
        int stack = node.getStackTop();
        int args = node.stackSize();

        // Rebuild the stack from the array, bottom element first.
        for (int i = 0; i < stack; i++) {
            FlowValue val = node.getStack(i);
            if (MethodSplitter.NULL_TYPE.equals(val.getDescriptor())) {
                b.pushNull((TypeDescriptor) null);
            } else {
                // Bottom value first: dup, index and arrayLoad leave [.., arr, val], and a cast is
                // added only when needsCheckcast asks for one.
                b.dup();
                b.pushInt(offset + i);
                b.arrayLoad(TypeDescriptor.getType(Object.class));
                if (val.needsCheckcast()) {
                    b.checkcast(val.getDescriptor());
                }
            }

            // Move the arg array back above the loaded value
            if (val.getSize() == 1) {
                // Size 1: swap gives [.., val, arr]. Size 2: dup2X1 gives [.., val, arr, val], and
                // pop2 leaves [.., val, arr].
                b.swap();
            } else {
                b.dup2X1();
                b.pop2();
            }
        }

        int vars = 0;
        for (int i = 0; i < args; i++) {
            // Restore locals from the array.
            FlowValue val = node.getLocal(i);
            if (val.getDescriptor() != null){
                // Null-typed locals get a pushed null and use no array slot, mirroring
                // emitStackArgs, so vars advances only when a value is actually read.
                if (MethodSplitter.NULL_TYPE.equals(val.getDescriptor())) {
                    b.pushNull((TypeDescriptor) null);
                } else {
                    b.dup();
                    b.pushInt(offset + stack + vars++);
                    b.arrayLoad(TypeDescriptor.getType(Object.class));
                    if (val.needsCheckcast()) {
                        b.checkcast(val.getDescriptor());
                    }
                }
                b.storeLocal(i, val.getDescriptor());
            }
        }

        b.pop(); // Throw away arg array.
    }
}
