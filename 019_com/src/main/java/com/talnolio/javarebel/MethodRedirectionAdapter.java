/*
 * afterVisitCode puts a check at method entry that can jump to skipLabel. beforeVisitMaxs places
 * skipLabel after the original body and emits one forwarding sequence there. The sequence is
 * chosen by whether the class is loadable, whether aggressive forwarding applies, and whether the
 * signature has non-portable types. Each sequence either returns a forwarded result or jumps to
 * endLabel, just after the entry check, so the original body runs. Both hooks test the same
 * condition, and the entry jump works only because skipLabel is then placed.
 */
package com.talnolio.javarebel;

/**
 * Adds a check at method entry that, when forwarding is enabled and the class
 * has been reloaded, jumps to code emitted before {@code visitMaxs}.  That code
 * calls the reloaded version of the method, either directly or through
 * reflection, and otherwise jumps back to continue with the original body.
 */
class MethodRedirectionAdapter extends InterceptingMethodAdapter {
    /**
     * Passed to the reflective invocations together with the method name.
     */
    private final int slot;
    private final String descriptor;
    private final String methodName;
    private final boolean isStatic;

    /**
     * Target of the entry check; the forwarding code starts here, after the original body.
     */
    private final Label skipLabel = new Label();
    /**
     * Sits right after the entry check; every forwarding sequence jumps back here to run the
     * original body.
     */
    private final Label endLabel = new Label();

    private final boolean isPrivate;
    private final boolean skipReload;

    MethodRedirectionAdapter(ReloadableClassVisitor classCtx, MethodVisitor mv, int access, String method, String desc, int methodSlot) {
        super(mv, classCtx);
        this.methodName = method;
        this.descriptor = desc;
        this.slot = methodSlot;
        this.isStatic = AccessFlags.isStatic(access);
        this.isPrivate = AccessFlags.isPrivate(access);
        this.skipReload = classCtx.isStripped();
    }

    @Override
    protected void afterVisitCode() {
        if (AgentBootstrap.forwardEnabled && !this.skipReload) {
            ReflectionRewriter.emitGuardA(this.mv);
            if (this.isStatic) {
                // Static case: reads _jr$isRel from the class constant and jumps to forwarding
                // when it is non-zero.
                this.mv.visitLdcInsn(TypeDescriptor.getObjectType(this.config.getName()));
                this.mv.visitFieldInsn(180, RuntimeNames.runtimeClassName, "_jr$isRel", "Z");
                this.mv.visitJumpInsn(154, this.skipLabel);
            } else {
                // Instance case: jumps to forwarding when the current-instance check on this
                // yields zero.
                BytecodeEmitHelper.emitLoadThis(this.mv);
                JrMethodCalls.emitCurrentCheck(this.mv);
                this.mv.visitJumpInsn(153, this.skipLabel);
            }

            this.mv.visitLabel(this.endLabel);
        }

    }

    /** True for object types, or arrays of them, whose class is neither excluded nor a Java class. */
    private boolean isNonPortable(TypeDescriptor typeRef) {
        if (typeRef.getSort() != 9 && typeRef.getSort() != 10) {
            return false;
        } else {
            for (; typeRef.getSort() == 9; typeRef = typeRef.getElementType()) {
               ;
            }

            if (typeRef.getSort() != 10) {
                return false;
            } else {
                String className = typeRef.getClassName();
                return !ReloadClassFilter.isExcludedClass(className) && !ReloadClassFilter.isJavaClass(className);
            }
        }
    }

    private boolean hasNonPortable(TypeDescriptor[] args) {
        for (TypeDescriptor arg : args) {
            if (this.isNonPortable(arg)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void beforeVisitMaxs() {
        if (AgentBootstrap.forwardEnabled && !this.skipReload) {
            TypeDescriptor returnType = TypeDescriptor.getReturnType(this.descriptor);
            TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(this.descriptor);
            this.mv.visitLabel(this.skipLabel);
            ReflectionRewriter.emitGuardA(this.mv);
            // Loadable classes always take the boxed-array reflective path. The direct path needs
            // aggressive forwarding, a non-private method and no non-portable return or argument
            // type.
            if (this.config.isLoadable()) {
                this.emitBulkUpdate(argTypes, returnType);
            } else if (FeatureFlags.isAggressiveForwarding() && !this.isPrivate && !this.isNonPortable(returnType) && !this.hasNonPortable(argTypes)) {
                this.emitDirectUpdate(argTypes, returnType);
            } else {
                this.emitReflectiveUpdate(argTypes, returnType);
            }
        }
    }

    /**
     * Any IncompatibleClassChangeError thrown inside the protected range falls back to the
     * original body.
     */
    private void emitDirectUpdate(TypeDescriptor[] args, TypeDescriptor returnType) {
        PerfTimer p = PerfTimer.start("updMethod#direct");

        try {
            ReloadModule ci = this.config.getSourceInfo();
            // Registry name of the reload class at the next version (version+1), prefixed with >
            // unless BeforeReload is set.
            String dstName = (ReloadComparator.BeforeReload ? "" : ">") + ci.getRegistry().lookup(this.config.getReloadClassName(), ci.getVersion() + 1);
            Label methodTryBlock = new Label();
            Label methodCatchBlock = new Label();
            // The handler label also ends the protected range, so the handler's own POP and GOTO
            // are outside it.
            this.mv.visitTryCatchBlock(methodTryBlock, methodCatchBlock, methodCatchBlock, TypeDescriptor.getInternalName(IncompatibleClassChangeError.class));
            this.mv.visitLabel(methodTryBlock);
            ReflectionRewriter.emitGuardA(this.mv);
            // The flag check comes first and may already call this class's own method and return.
            this.emitRelFlagCheck(args, returnType);
            if (!this.isStatic) {
                // this is converted to the next class and cast to it, so the INVOKEVIRTUAL on
                // dstName verifies.
                this.mv.visitVarInsn(25, 0);
                this.mv.visitLdcInsn(TypeDescriptor.getObjectType(dstName));
                CastHelperCalls.emitConvertToNextClass(this.mv);
                ReflectionRewriter.emitLoadClassByName(this.mv, dstName);
                this.mv.visitTypeInsn(192, dstName);
            }

            ReflectionRewriter.loadArgs(this.mv, args, this.isStatic);
            ReflectionRewriter.emitGuardB(this.mv);
            this.mv.visitMethodInsn(this.isStatic ? 184 : 182, dstName, this.methodName, this.descriptor);
            // The return opcode is derived from IRETURN by the return type, so forwarding ends the
            // method with the callee's result.
            this.mv.visitInsn(returnType.getOpcode(172));
            // Handler: the exception is on the stack, so it is popped before the jump back to the
            // original body.
            this.mv.visitLabel(methodCatchBlock);
            this.mv.visitInsn(87);
            this.mv.visitJumpInsn(167, this.endLabel);
        } finally {
            // start can return null, and finally stops the timer even if emission throws.
            if (p != null) {
                p.stop();
            }
        }

    }

    /**
     * The helper signature depends on the argument count: no arguments, one argument pushed as
     * itself, or several boxed together.
     */
    private void emitReflectiveUpdate(TypeDescriptor[] args, TypeDescriptor returnType) {
        PerfTimer p = PerfTimer.start("updMethod#reflect");

        try {
            Label continuation = new Label();
            this.emitRelFlagCheck(args, returnType);
            StaticFieldCalls.emitMtaGet(this.mv, this.config.getName());
            // Leading operands of every variant: the value from emitMtaGet, this method's slot,
            // and the receiver, which is null for static methods.
            ReflectionRewriter.pushInt(this.mv, this.slot);
            if (this.isStatic) {
                this.mv.visitInsn(1);
            } else {
                BytecodeEmitHelper.emitLoadThis(this.mv);
            }

            if (args.length == 0) {
                BytecodeEmitHelper.emitLdcString(this.mv, this.methodName);
                ReflectionRewriter.pushClassType(this.mv, returnType);
                ReflectionRewriter.emitGuardC(this.mv);
                ReflectionAccessEmitter.emitInvokeWithNoParams(this.mv);
            } else if (args.length == 1) {
                // Local 0 holds this in instance methods, so the single argument starts at local
                // 1.
                ReflectionRewriter.loadArg(this.mv, args[0], this.isStatic ? 0 : 1);
                BytecodeEmitHelper.emitLdcString(this.mv, this.methodName);
                ReflectionRewriter.pushClassType(this.mv, args[0]);
                ReflectionRewriter.pushClassType(this.mv, returnType);
                ReflectionRewriter.emitGuardC(this.mv);
                ReflectionAccessEmitter.emitInvokeWithOneParam(this.mv);
            } else {
                ReflectionRewriter.boxArgs(this.mv, args, this.isStatic);
                BytecodeEmitHelper.emitLdcString(this.mv, this.methodName);
                ReflectionRewriter.pushClassArray(this.mv, args);
                ReflectionRewriter.pushClassType(this.mv, returnType);
                ReflectionRewriter.emitGuardC(this.mv);
                ReflectionAccessEmitter.emitInvokeWithParams2(this.mv);
            }

            ReflectionRewriter.emitGuardA(this.mv);
            // The result is duplicated. One copy feeds the no-forwarding test; the other is
            // returned when that test yields zero, or popped at the continuation before the jump
            // back to the original body.
            this.mv.visitInsn(89);
            ReflectionAccessEmitter.emitIsNoForwarding(this.mv);
            BytecodeEmitHelper.emitIfNotZeroJump(this.mv, continuation);
            BytecodeEmitHelper.emitReturnType(this.mv, returnType);
            this.mv.visitLabel(continuation);
            this.mv.visitInsn(87);
            this.mv.visitJumpInsn(167, this.endLabel);
        } finally {
            if (p != null) {
                p.stop();
            }
        }

    }

    /**
     * Like emitReflectiveUpdate, but with no flag check and always the boxed-array form, whatever
     * the argument count. The label named methodCatchBlock only serves as the no-forwarding
     * continuation.
     */
    private void emitBulkUpdate(TypeDescriptor[] args, TypeDescriptor returnType) {
        PerfTimer p = PerfTimer.start("updMethod#reflect");

        try {
            Label methodCatchBlock = new Label();
            StaticFieldCalls.emitMtaGet(this.mv, this.config.getName());
            ReflectionRewriter.pushInt(this.mv, this.slot);
            if (this.isStatic) {
                this.mv.visitInsn(1);
            } else {
                BytecodeEmitHelper.emitLoadThis(this.mv);
            }

            ReflectionRewriter.boxArgs(this.mv, args, this.isStatic);
            BytecodeEmitHelper.emitLdcString(this.mv, this.methodName);
            ReflectionRewriter.pushClassArray(this.mv, args);
            ReflectionRewriter.pushClassType(this.mv, returnType);
            ReflectionRewriter.emitGuardC(this.mv);
            ReflectionAccessEmitter.emitInvokeWithParams2(this.mv);
            ReflectionRewriter.emitGuardA(this.mv);
            this.mv.visitInsn(89);
            ReflectionAccessEmitter.emitIsNoForwarding(this.mv);
            BytecodeEmitHelper.emitIfNotZeroJump(this.mv, methodCatchBlock);
            BytecodeEmitHelper.emitReturnType(this.mv, returnType);
            this.mv.visitLabel(methodCatchBlock);
            this.mv.visitInsn(87);
            this.mv.visitJumpInsn(167, this.endLabel);
        } finally {
            if (p != null) {
                p.stop();
            }
        }

    }

    /**
     * If _jr$isRel for this class is zero, calls the same method on this class and returns its
     * result; for instance methods the receiver is the current instance. Otherwise falls through
     * at origin.
     */
    private void emitRelFlagCheck(TypeDescriptor[] args, TypeDescriptor returnType) {
        Label origin = new Label();
        this.mv.visitLdcInsn(TypeDescriptor.getObjectType(this.config.getName()));
        this.mv.visitFieldInsn(180, RuntimeNames.runtimeClassName, "_jr$isRel", "Z");
        this.mv.visitJumpInsn(154, origin);
        if (!this.isStatic) {
            this.mv.visitVarInsn(25, 0);
            // The current instance is cast to this class's name so the INVOKEVIRTUAL below
            // verifies.
            ReloadHelperCalls.emitGetCurrentInstance(this.mv);
            ReflectionRewriter.emitLoadClassByName(this.mv, this.config.getName());
            this.mv.visitTypeInsn(192, this.config.getName());
        }

        ReflectionRewriter.loadArgs(this.mv, args, this.isStatic);
        ReflectionRewriter.emitGuardB(this.mv);
        this.mv.visitMethodInsn(this.isStatic ? 184 : 182, this.config.getName(), this.methodName, this.descriptor);
        this.mv.visitInsn(returnType.getOpcode(172));
        this.mv.visitLabel(origin);
    }
}
