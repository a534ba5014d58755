/*
 * Forwards method call instructions through the remapping base visitor and recovers when a call
 * raises a ConflictException. Calls on java/lang/Object are re-emitted with the target descriptor.
 * INVOKESPECIAL on a non-constructor is retried with the skipCheck thread-local set. Every other
 * conflict is routed through a static bridge that the ConflictAwareClassAdapter generates on the
 * host class, in plain or Object[] form.
 */
package com.talnolio.javarebel;

class ConflictAwareMethodVisitor extends MethodVisitorBase {
    private final ConflictAwareClassAdapter classAdapter;

    public ConflictAwareMethodVisitor(int access, String desc, MethodVisitor mv, NameRemapper remapper, ConflictAwareClassAdapter classAdapter) {
        super(mv, remapper);
        this.classAdapter = classAdapter;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        try {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        } catch (ConflictException ce) {
            if (owner.equals(ClassNameConstants.objectName)) {
                mv.visitMethodInsn(opcode, owner, name, ce.getTargetDesc(), itf);
                return;
            }

            boolean isConstructor = "<init>".equals(name);
            if (opcode == 183 && !isConstructor) {
                ConflictException.skipCheck.set(true);
                try {
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                } finally {
                    // Reset in finally, so the flag is cleared for this thread even when the retry
                    // throws.
                    ConflictException.skipCheck.set(false);
                }
                return;
            }

            String type = ce.getReceiverType();
            String newDesc = ce.getTargetDesc();
            if (isConstructor) {
                // A constructor bridge returns the new instance: "(I)V" with receiver Foo becomes
                // "(I)LFoo;".
                newDesc = newDesc.substring(0, newDesc.length() - 1) + "L" + type + ";";
            } else if (opcode != 184) {
                // instance calls pass the receiver as the first argument
                newDesc = "(L" + type + ";" + ce.getTargetDesc().substring(1);
            }

            String conflictName;
            // The thread-local skipConflictCheck selects array mode, where "(LFoo;I)V" becomes
            // "(LFoo;I)[Ljava/lang/Object;".
            if (VersionedRemapper.skipConflictCheck.get().booleanValue()) {
                // create conflict methods for arrays of java.lang.Object
                newDesc = newDesc.substring(0, newDesc.indexOf(')') + 1) + "[Ljava/lang/Object;";
                conflictName = classAdapter.generateArrayConflictMethod(opcode, type, name, newDesc, ce);
            } else {
                conflictName = classAdapter.generateConflictMethod(opcode, type, name, newDesc, ce);
            }

            // The static bridge call takes the place of the original call on the stack.
            mv.visitMethodInsn(184, ce.getHostClassName(), conflictName, newDesc, false);
            // The returned array is unpacked. For each element but the last, the array is DUPed,
            // AALOAD reads index i, and the value is unboxed or cast; the last element consumes
            // the array itself. The original call then runs with its original descriptor.
            if (VersionedRemapper.skipConflictCheck.get().booleanValue()) {
                TypeDescriptor[] parameters = TypeDescriptor.getArgumentTypes(desc);
                for (int i = 0; i < parameters.length; i++) {
                    TypeDescriptor param = parameters[i];
                    if (i < parameters.length - 1) {
                        mv.visitInsn(89);
                    }
                    mv.visitIntInsn(16, i);
                    mv.visitInsn(50);
                    // convert primitive wrapper to primitive
                    if (param.getDescriptor().length() == 1) {
                        PrimitiveType pt = PrimitiveType.valueOf(param.getDescriptor());
                        mv.visitLdcInsn(TypeDescriptor.getType(pt.boxedClass));
                        CastHooks.emitConvertArgument(mv);
                        pt.emitUnbox(mv);
                    } else {
                        // cast the element to the parameter type
                        BytecodeRewriter.emitClassNameCheck(mv, param.getInternalName());
                        mv.visitTypeInsn(192, param.getInternalName());
                    }
                    // move the array back on top of the loaded element
                    if (i < parameters.length - 1) {
                        String d = param.getDescriptor();
                        if (d.equals("J") || d.equals("D")) {
                            // For a long or double, DUP2_X1 and then POP2 turn [array, value] into
                            // [value, array]; one-slot values just SWAP.
                            mv.visitInsn(93);
                            mv.visitInsn(88);
                        } else {
                            mv.visitInsn(95);
                        }
                    }
                }
                mv.visitMethodInsn(opcode, type, name, desc, itf);
            } else if (isConstructor) {
                // SWAP then POP, done twice, removes the two stack values beneath the bridge
                // result and leaves only the new instance.
                mv.visitInsn(95);
                mv.visitInsn(87);
                mv.visitInsn(95);
                mv.visitInsn(87);
            }
        }
    }
}
