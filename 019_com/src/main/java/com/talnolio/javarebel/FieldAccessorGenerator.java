/*
 * Generates synthetic static field accessors and per-class dispatch methods for reloadable
 * instance fields. Each accessor pair reads or writes the field directly, and also consults a
 * per-field flag that StaticFieldCalls reads by the field's index, to decide whether the runtime
 * must be involved. The dispatch methods take a class-name string plus an index. They delegate to
 * the superclass's versions when the name does not match this class. The MemberInfo index selects
 * the flag slot in the accessors and the case in the dispatcher's switch.
 */
package com.talnolio.javarebel;

public class FieldAccessorGenerator {
    
    public static void generateFieldAccessors(ClassEmitter cw, String ownerName, MemberInfo info) {
        generateFieldGetter(cw, ownerName, info);
        generateFieldSetter(cw, ownerName, info);
    }

    private static void generateFieldGetter(ClassEmitter cw, String ownerName, MemberInfo info) {
        String accessName = StaticAccessRewriter.accessorName(info.memberName, true);
        String accessDesc = "(" + RuntimeNames.OBJECT_DESC + ")" + info.descriptor;
        // Final, volatile and transient are masked off, since on methods the volatile and
        // transient bits mean bridge and varargs. The field's visibility bits are kept.
        int methodAccess = Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | (info.access & ~(Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT));
        MethodVisitor mv = cw.visitMethod(methodAccess, accessName, accessDesc, null, null);

        mv.visitCode();
        emitFieldGetterBody(mv, ownerName, info);
        mv.visitMaxs(4, 1);
        mv.visitEnd();
    }

    public static void emitFieldGetterBody(MethodVisitor mv, String ownerName, MemberInfo info) {
        Label fallback = new Label();
        Label end = new Label();
        TypeDescriptor type = TypeDescriptor.getType(info.descriptor);
        int returnOpcode = type.getOpcode(Opcodes.IRETURN);

        // the field value is returned as is while its flag is zero
        BytecodeEmitHelper.emitLoadThisAs(mv, ownerName);
        // The field is read before the flag, so on the jump to fallback its value is still on the
        // stack and emitPop must drop it there, using POP2 for a long or double.
        mv.visitFieldInsn(Opcodes.GETFIELD, ownerName, info.memberName, info.descriptor);
        BytecodeEmitHelper.emitLoadThisAs(mv, ownerName);
        StaticFieldCalls.emitStaticArrayLoad(mv, ownerName, info.index);
        mv.visitJumpInsn(Opcodes.IFNE, fallback);
        mv.visitInsn(returnOpcode);
        
        // ask the runtime for the value, unless it reports no forwarding
        mv.visitLabel(fallback);
        BytecodeEmitHelper.emitPop(mv, info.descriptor);
        BytecodeEmitHelper.emitLoadThisAs(mv, RuntimeNames.BASE_OBJECT_INTERNAL);
        mv.visitLdcInsn(TypeDescriptor.getObjectType(ownerName));
        ReflectionRewriter.pushInt(mv, info.index);
        FieldAccessEmitter.emitFieldReadFallback(mv);
        // The runtime result is duplicated so that emitIsNoForwarding can test one copy. When the
        // test yields zero, emitReturnType unboxes or casts the other copy and returns it.
        mv.visitInsn(Opcodes.DUP);
        ReflectionAccessEmitter.emitIsNoForwarding(mv);
        
        BytecodeEmitHelper.emitIfNotZeroJump(mv, end);
        BytecodeEmitHelper.emitReturnType(mv, type);
        
        mv.visitLabel(end);
        // On a nonzero test, the leftover runtime result is dropped and the field is read
        // directly, as in the fast path.
        mv.visitInsn(Opcodes.POP);
        BytecodeEmitHelper.emitLoadThisAs(mv, ownerName);
        mv.visitFieldInsn(Opcodes.GETFIELD, ownerName, info.memberName, info.descriptor);
        mv.visitInsn(returnOpcode);
    }

    private static void generateFieldSetter(ClassEmitter cw, String ownerName, MemberInfo info) {
        String methodName = StaticAccessRewriter.accessorName(info.memberName, false);
        // The value parameter follows the object in slot 0, so it starts at slot 1 and takes slots
        // 1 and 2 for a long or double, which is why three locals are declared.
        String methodDesc = "(" + RuntimeNames.OBJECT_DESC + info.descriptor + ")V";
        int access = Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | (info.access & ~(Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT));
        MethodVisitor mv = cw.visitMethod(access, methodName, methodDesc, null, null);

        mv.visitCode();
        emitFieldSetterBody(mv, ownerName, info);
        mv.visitMaxs(6, 3);
        mv.visitEnd();
    }

    public static void emitFieldSetterBody(MethodVisitor mv, String ownerName, MemberInfo info) {
        BytecodeEmitHelper.emitLoadThisAs(mv, ownerName);
        int varInsnId = TypeDescriptor.getType(info.descriptor).getOpcode(Opcodes.ILOAD);
        mv.visitVarInsn(varInsnId, 1);
        mv.visitFieldInsn(Opcodes.PUTFIELD, ownerName, info.memberName, info.descriptor);

        // store provided value
        BytecodeEmitHelper.emitLoadThisAs(mv, TypeDescriptor.getInternalName(Reloadable.class));
        BytecodeEmitHelper.emitLdcString(mv, ownerName);
        BytecodeEmitHelper.emitPushTypeOf(mv, TypeDescriptor.getObjectType(ownerName));
        ReflectionRewriter.pushInt(mv, info.index);
        // The value is reloaded from slot 1 and boxed, so emitInstanceFieldPut receives the
        // instance, the owner name string, the owner class, the index and a reference value, in
        // that order.
        BytecodeEmitHelper.emitLoadVar(mv, 1, info.descriptor);
        FieldAccessEmitter.emitInstanceFieldPut(mv);
        mv.visitInsn(Opcodes.RETURN);
    }

    public static void generateDispatchers(ClassEmitter cw, AbstractClassRewriter cls) {
        // Dispatchers are emitted only for classes with at least one instance member; the owner
        // name is the source name with its marker stripped by ReloadRegistry.
        String ownerName = ReloadRegistry.stripMarker(cls.getSourceName());
        String superClass = cls.getSuperDescriptor();
        if (cls.getMembers().instanceCount() > 0) {
            // generate forwarding methods
            emitInstanceCheckMethod(cw, cls, ownerName, superClass);
            emitDispatchMethod(cw, cls, ownerName, superClass);
        }
    }

    private static void emitUnboxedReturn(MethodVisitor mv, String ownerName, String fieldName, String fieldType, int index) {
        if (mv == null)
            return;

        // Entered with the instance, the slot 2 value and the instance again on the stack. The
        // current field value is read and boxed into slot 5, so it can be returned after the field
        // is overwritten.
        mv.visitFieldInsn(Opcodes.GETFIELD, ownerName, fieldName, fieldType);
        if (StaticAccessRewriter.isPrimitiveDesc(fieldType)) {
            PrimitiveWrapper wrapper = PrimitiveWrapper.valueOf(fieldType);
            wrapper.emitBoxing(mv);
        }

        mv.visitVarInsn(Opcodes.ASTORE, 5);

        // A primitive field receives the slot 2 value unboxed. A reference field receives null
        // when slot 3 is nonzero; otherwise it receives the slot 2 value after
        // ReflectionRewriter.emitLoadClassByName and a cast to the field type.
        if (StaticAccessRewriter.isPrimitiveDesc(fieldType)) {
            PrimitiveWrapper wrapper = PrimitiveWrapper.valueOf(fieldType);
            wrapper.emitUnboxing(mv);
        } else {
            Label end = new Label();
            Label elseLbl = new Label();
            mv.visitVarInsn(Opcodes.ILOAD, 3);
            mv.visitJumpInsn(Opcodes.IFEQ, elseLbl);
            mv.visitInsn(Opcodes.POP);
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitJumpInsn(Opcodes.GOTO, end);
            mv.visitLabel(elseLbl);
            ReflectionRewriter.emitLoadClassByName(mv, TypeDescriptor.getType(fieldType).getInternalName());
            mv.visitTypeInsn(Opcodes.CHECKCAST, TypeDescriptor.getType(fieldType).getInternalName());
            mv.visitLabel(end);

        }
        mv.visitFieldInsn(Opcodes.PUTFIELD, ownerName, fieldName, fieldType);
        mv.visitVarInsn(Opcodes.ALOAD, 5);
        mv.visitInsn(Opcodes.ARETURN);
    }

    private static void emitDispatchMethod(ClassEmitter cw, AbstractClassRewriter cls, String className, String superClass) {
        // generate dispatcher
        MethodVisitor mv = JrMethodCalls.newSuperCreateMethod(cw);
        mv.visitCode();

        Label forThisClass = new Label();
        // The class-name constant and slot 1 are compared by reference with IF_ACMPEQ, so they
        // match only when the caller passes the same string instance, such as an interned literal.
        mv.visitLdcInsn(className);
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        mv.visitJumpInsn(Opcodes.IF_ACMPEQ, forThisClass);
        // For another class name, a supported class returns null; any other class delegates with
        // all four parameters to the superclass's dispatcher through emitSuperCreateSuper.
        if (cls.isSupported()) {
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ARETURN);
        } else {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ILOAD, 3);
            mv.visitVarInsn(Opcodes.ILOAD, 4);
            JrMethodCalls.emitSuperCreateSuper(mv, superClass);
            mv.visitInsn(Opcodes.ARETURN);
        }

        mv.visitLabel(forThisClass);

        MemberTable members = cls.getMembers();
        // Large member tables skip the inline switch. The class constant, the parameters and the
        // instance go through emitSttiCall and then emitReflectiveSetClearState, whose result is
        // returned.
        if (members.isLarge()) {
            BytecodeEmitHelper.emitPushTypeOf(mv, TypeDescriptor.getObjectType(cls.getInternalName()));
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ILOAD, 3);
            mv.visitVarInsn(Opcodes.ILOAD, 4);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            StaticFieldCalls.emitSttiCall(mv, className);
            FieldAccessEmitter.emitReflectiveSetClearState(mv);
            mv.visitInsn(Opcodes.ARETURN);
        } else {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 2);

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            StaticFieldCalls.emitSttiCall(mv, className);
            mv.visitVarInsn(Opcodes.ILOAD, 4);
            mv.visitVarInsn(Opcodes.ILOAD, 3);
            // BASTORE writes slot 3's int into the array from emitSttiCall at index slot 4. That
            // leaves the instance, the slot 2 value and the instance again for emitUnboxedReturn.
            mv.visitInsn(Opcodes.BASTORE);
            if (members.instanceCount() == 1) {
                MemberInfo info = members.getInstanceMembers().get(0);
                emitUnboxedReturn(mv, className, info.memberName, info.descriptor, info.index);
            } else {
                // table switch
                Label[] cases = new Label[members.instanceCount()];
                for (int i = 0; i < cases.length; i++) {
                    cases[i] = new Label();
                }

                Label defaultCase = new Label();
                mv.visitVarInsn(Opcodes.ILOAD, 4);
                // Keys run from 0 to the member count minus one on slot 4, and each member's label
                // is placed by its index. So every instance member index must be distinct and in
                // that range; for example, three members need indexes 0, 1 and 2.
                mv.visitTableSwitchInsn(0, cases.length - 1, defaultCase, cases);

                for (MemberInfo info : members.getInstanceMembers()) {
                    mv.visitLabel(cases[info.index]);
                    emitUnboxedReturn(mv, className, info.memberName, info.descriptor, info.index);
                }

                mv.visitLabel(defaultCase);
                mv.visitInsn(Opcodes.POP);
                mv.visitInsn(Opcodes.POP);
                mv.visitInsn(Opcodes.POP);
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ARETURN);
            }

        }

        // Slot 5 holds the boxed old value, so six locals are declared.
        mv.visitMaxs(6, 6);
        mv.visitEnd();
    }

    private static void emitInstanceCheckMethod(ClassEmitter cw, AbstractClassRewriter cls, String className, String superClass) {
        // generate instance member check
        MethodVisitor mv = JrMethodCalls.newSuperHasMethod(cw);

        mv.visitCode();
        {
            Label forThisClass = new Label();
            // Compares the class name against slot 1 by reference, as the dispatcher does; on a
            // mismatch the call goes to the superclass's check with slots 0 to 2.
            mv.visitLdcInsn(className);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitJumpInsn(Opcodes.IF_ACMPEQ, forThisClass);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            JrMethodCalls.emitSuperHasSuper(mv, superClass);
            mv.visitInsn(Opcodes.IRETURN);

            mv.visitLabel(forThisClass);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            StaticFieldCalls.emitSttiCall(mv, className);
            mv.visitVarInsn(Opcodes.ILOAD, 2);
            // For this class the result is the byte at index slot 2 of the array from
            // emitSttiCall, so nonzero means that member's flag is set.
            mv.visitInsn(Opcodes.BALOAD);
            mv.visitInsn(Opcodes.IRETURN);

            mv.visitMaxs(4, 3);
            mv.visitEnd();
        }
    }
}
