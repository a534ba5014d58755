/*
 * Static helpers that write short, fixed bytecode sequences into an ASM MethodVisitor: loading the
 * receiver, constant returns, boxing local loads, class-constant pushes, conditional jumps, and
 * stack pops or dups sized by type. Several of them pick their instructions from a type
 * descriptor. A one-character descriptor is treated as primitive and handed to PrimitiveType for
 * its load, box or unbox opcodes; anything else is handled as a reference. emitReturnOfType
 * expects a boxed or Object value on the stack and unboxes or casts it before returning. None of
 * these helpers keep state.
 */
package com.talnolio.javarebel;

public final class BytecodeEmitter {
    public static void pushThis(MethodVisitor mv)
    {
        // ALOAD 0 pushes local slot 0, which holds the receiver only inside an instance method.
        mv.visitVarInsn(25, 0);
    }

    public static void castThis(MethodVisitor mv, String newClass)
    {
        // ALOAD 0 then CHECKCAST to newClass, which must be an internal name; the cast throws
        // ClassCastException at run time if the receiver is not of that type.
        mv.visitVarInsn(25, 0);
        mv.visitTypeInsn(192, newClass);
    }

    public static void returnZero(MethodVisitor mv)
    {
        // ICONST_0 then IRETURN, which suits methods returning int, boolean, byte, char or short;
        // for a boolean this means false.
        mv.visitInsn(3);
        mv.visitInsn(172);
    }

    public static void returnOne(MethodVisitor mv)
    {
        // ICONST_1 then IRETURN, so a boolean method returns true.
        mv.visitInsn(4);
        mv.visitInsn(172);
    }

    // Places a fresh label here and attaches the given line number to it.
    public static void emitIntJump(MethodVisitor codeAttr, int opcode)
    {
        Label l = new Label();
        codeAttr.visitLabel(l);
        codeAttr.visitLineNumber(opcode, l);
    }

    public static void printToStderr(MethodVisitor mv, String str)
    {
        // GETSTATIC System.err, LDC str, then INVOKEVIRTUAL println; the net stack change is zero
        // because println returns void.
        mv.visitFieldInsn(178, "java/lang/System", "err", "Ljava/io/PrintStream;");
        mv.visitLdcInsn(str);
        mv.visitMethodInsn(182, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
    }

    public static void dumpStack(MethodVisitor codeAttr)
    {
        // Thread.dumpStack prints the current stack trace to standard error and leaves the operand
        // stack unchanged.
        codeAttr.visitMethodInsn(184, "java/lang/Thread", "dumpStack", "()V", false);
    }

    public static void callGetClass(MethodVisitor codeAttr)
    {
        // INVOKEVIRTUAL getClass on the reference on top of the stack; a null there throws
        // NullPointerException.
        codeAttr.visitMethodInsn(182, ClassNameConstants.objectName, "getClass", "()" + ClassNameConstants.classDescriptor, false);
    }

    public static void callIsInstance(MethodVisitor codeAttr)
    {
        // Expects the Class and then the object to test, and pushes an int 0 or 1.
        codeAttr.visitMethodInsn(182, ClassNameConstants.className, "isInstance", "(" + ClassNameConstants.objectDescriptor + ")Z", false);
    }

    public static void emitReturnOfType(MethodVisitor codeAttr, TypeDescriptor descriptor)
    {
        if (TypeDescriptor.VOID_TYPE == descriptor) {
            // The void case discards one single-slot value with POP before RETURN, so it assumes a
            // one-slot value is still on the stack.
            codeAttr.visitInsn(87);
            codeAttr.visitInsn(177);
        } else if (BytecodeHelper.isPrimitive(descriptor)) {
            // For a primitive, the boxed value on the stack is unboxed by PrimitiveType and
            // returned with the return opcode that enum holds for it.
            PrimitiveType primitiveType = PrimitiveType.valueOf(descriptor.getDescriptor());
            primitiveType.emitUnbox(codeAttr);
            codeAttr.visitInsn(primitiveType.returnOpcode);
        } else {
            String rType = descriptor.getInternalName();
            // Object needs no cast. Any other reference type first goes through
            // BytecodeRewriter.emitClassNameCheck and then CHECKCAST, so the verifier accepts
            // ARETURN against the declared return type.
            if (!rType.equals(ClassNameConstants.objectName)) {
                BytecodeRewriter.emitClassNameCheck(codeAttr, rType);
                codeAttr.visitTypeInsn(192, rType);
            }
            codeAttr.visitInsn(176);
        }
    }

    public static void emitReturnOfDescriptor(MethodVisitor codeAttr, String descriptor)
    {
        // Resolves the return type from the full method descriptor and hands it to
        // emitReturnOfType.
        emitReturnOfType(codeAttr, TypeDescriptor.getReturnType(descriptor));
    }

    public static void loadLocalOfType(MethodVisitor codeAttr, int localIndx, String descriptor)
    {
        // A primitive local is loaded with its own load opcode and then boxed, so this branch ends
        // with one reference on the stack, like the ALOAD branch.
        if (BytecodeHelper.isSingleChar(descriptor)) {
            PrimitiveType primitiveType = PrimitiveType.valueOf(descriptor);
            codeAttr.visitVarInsn(primitiveType.loadOpcode, localIndx);
            primitiveType.emitBox(codeAttr);
        } else {
            codeAttr.visitVarInsn(25, localIndx);
        }
    }

    public static void pushClassConstant(MethodVisitor codeAttr, String descriptor)
    {
        if (BytecodeHelper.isSingleChar(descriptor)) {
            PrimitiveType primitiveType = PrimitiveType.valueOf(descriptor);
            // Primitive types have no class literal for LDC, so their Class comes from the static
            // TYPE field of the wrapper class, just as int.class is read from Integer.TYPE.
            codeAttr.visitFieldInsn(178, primitiveType.boxInternalName, "TYPE", ClassNameConstants.classDescriptor);
        } else {
            codeAttr.visitLdcInsn(TypeDescriptor.getType(descriptor));
        }
    }

    public static void pushClassConstantOf(MethodVisitor codeAttr, TypeDescriptor descriptor)
    {
        // Same choice as pushClassConstant, but the descriptor string is taken from a
        // TypeDescriptor.
        if (BytecodeHelper.isSingleChar(descriptor.getDescriptor())) {
            PrimitiveType primitiveType = PrimitiveType.valueOf(descriptor.getDescriptor());
            codeAttr.visitFieldInsn(178, primitiveType.boxInternalName, "TYPE", ClassNameConstants.classDescriptor);
        } else {
            codeAttr.visitLdcInsn(descriptor);
        }
    }

    public static void pushTypeDescriptor(MethodVisitor codeAttr, String descriptor)
    {
        codeAttr.visitLdcInsn(TypeDescriptor.getObjectType(descriptor));
    }

    public static void pushString(MethodVisitor codeAttr, String str)
    {
        codeAttr.visitLdcInsn(str);
    }

    // Jumps to the label when the value on the stack is zero (primitives) or null (references).
    public static void emitPrimitiveCompareJump(MethodVisitor codeAttr, Label label, String descriptor)
    {
        if (BytecodeHelper.isSingleChar(descriptor)) {
            // For J, D and F the value is first compared with a zero constant (LCMP, DCMPL,
            // FCMPL), which leaves an int for IFEQ; other one-character types go straight to IFEQ.
            // For example, a long 0 makes LCMP push 0, so the jump is taken.
            switch (PrimitiveType.valueOf(descriptor)) {
                case J:
                    codeAttr.visitInsn(9);
                    codeAttr.visitInsn(148);
                    break;
                case D:
                    codeAttr.visitInsn(14);
                    codeAttr.visitInsn(151);
                    break;
                case F:
                    codeAttr.visitInsn(11);
                    codeAttr.visitInsn(149);
                    break;
            }
            codeAttr.visitJumpInsn(153, label);
        } else {
            // IFNULL for any descriptor longer than one character.
            codeAttr.visitJumpInsn(198, label);
        }
    }

    // Jumps to the label when the int on the stack is non-zero.
    public static void emitGoto(MethodVisitor codeAttr, Label label)
    {
        codeAttr.visitJumpInsn(154, label);
    }

    public static void emitIfEqZero(MethodVisitor codeAttr, Label label)
    {
        // IFEQ pops an int and jumps when it is 0, the opposite test from emitGoto's IFNE.
        codeAttr.visitJumpInsn(153, label);
    }

    public static void popValueOfType(MethodVisitor codeAttr, String descriptor)
    {
        int slots = TypeDescriptor.getType(descriptor).getSize();
        // A size of 1 gives POP; any other size gives POP2, which is what a long or double needs.
        codeAttr.visitInsn(slots == 1 ? 87 : 88);
    }

    public static void dupValueOfType(MethodVisitor codeAttr, String descriptor)
    {
        int slots = TypeDescriptor.getType(descriptor).getSize();
        // Same sizing rule: DUP for one slot, DUP2 otherwise.
        codeAttr.visitInsn(slots == 1 ? 89 : 92);
    }
}
