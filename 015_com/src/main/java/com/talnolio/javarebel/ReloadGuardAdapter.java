package com.talnolio.javarebel;

/**
 * Prepends a guard to method bodies. When the guard check fails, the call
 * is dispatched either reflectively or to another target instance, and
 * the method returns that result.
 */
public class ReloadGuardAdapter extends GuardedMethodBuilder {

    private final int access;
    private final String name;
    private final String desc;
    private int minStack = 2;
    protected final RewriteContext context;
    private int extraStack = 0;
    private final boolean skipCheck;

    public ReloadGuardAdapter(MethodVisitor mv, int access, String name, String desc, RewriteContext context) {
        super(mv, context);
        this.access = access;
        this.name = name;
        this.desc = desc;
        this.context = context;
        // The light guard applies only to bootstrap classes without a static store, and never to
        // the base class.
        this.skipCheck = Options.isLightGuardEnabled() && context.isBootstrap() && !context.usesStaticStore()
                && !context.getClassName().equals(ClassNames.BASE_CLASS);
    }

    @Override
    protected void emitPrologue() {
        if (skipCheck) {
            // A push followed by a pop leaves the stack as it was, so the body runs without the
            // dispatch check.
            visitIntInsn(17, 0);  // BIPUSH 0
            visitInsn(87);  // POP
            return;
        }
        // Public instance methods of interfaces are dispatched through the interface after a type
        // check.
        boolean guarded = context.isInterface() && !AccessFlags.isStatic(access) && AccessFlags.isPublic(access);
        minStack = emitDispatchedCall(mv, context.getClassName(), access, name, desc, minStack, guarded);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(Math.max(maxStack, minStack) + extraStack, maxLocals);
    }

    /**
     * Generate a guard clause that routes between the original body and
     * a dispatched call.
     *
     * @param className  class owning the method
     * @param access     access flags of the original method
     * @param name       method name
     * @param desc       method descriptor
     * @param minStack   current minimum max stack size
     * @param guarded    whether the target is called through its interface
     * @return the required max stack size
     */
    public static int emitDispatchedCall(MethodVisitor mw, String className, int access, String name, String desc, int minStack, boolean guarded) {
        // Falls through to the body at endLabel when the check passes. Otherwise it calls
        // reflectively or on the looked-up instance and returns that result. Every jump to
        // catchLabel leaves one reference, which is popped before the body.
        Label endLabel = new Label();
        Label catchLabel = new Label();
        boolean isBaseClass = className.equals(ClassNames.BASE_CLASS);
        JavaType generatedType = JavaType.getReturnType(desc);
        JavaType[] generatedArgs = JavaType.getArgumentTypes(desc);
        MethodGuard.emitBegin(mw);
        // Receivers that are not the guard type go straight to the body.
        if (isBaseClass || guarded) {
            CodeHelper.loadThis(mw);
            mw.visitTypeInsn(193, ClassNames.GUARD_TYPE); // INSTANCEOF
            mw.visitJumpInsn(153, endLabel);          // IFEQ
        }
        CodeHelper.loadThis(mw);
        if (isBaseClass || guarded) {
            mw.visitTypeInsn(192, ClassNames.GUARD_TYPE); // CHECKCAST
        }
        RuntimeChecks.emitCheck(mw);
        mw.visitJumpInsn(154, endLabel);
        int catchLocals;
        if (!className.startsWith("java/lang/") && Options.isReflectiveDispatchEnabled()) {
            MethodGuard.emitBegin(mw);
            mw.visitLdcInsn(JavaType.getObjectType(className));
            mw.visitLdcInsn(name);
            mw.visitLdcInsn(desc);
            CodeHelper.loadThis(mw);
            if (guarded) {
                mw.visitTypeInsn(192, ClassNames.GUARD_TYPE); // CHECKCAST
            }
            // Class, name, descriptor, receiver and argument array make five stack values.
            catchLocals = 5;
            BytecodeConstants.emitArgumentArray(mw, generatedArgs, false);

            MethodGuard.emitEnd(mw);
            ReflectiveInvoker.emitInvoke(mw);
            MethodGuard.emitBegin(mw);
            // Duplicated so the test consumes a copy and one reference stays for the return or for
            // catchLabel.
            mw.visitInsn(89);
            ResultChecks.emitTest(mw);
            CodeHelper.emitBranch(mw, catchLabel);

            CodeHelper.emitReturn(mw, generatedType);
        } else {
            CodeHelper.loadThis(mw);
            InstanceLookup.emitLookup(mw);
            mw.visitInsn(89);
            // A lookup that yields this object itself runs the local body.
            CodeHelper.loadThis(mw);
            mw.visitJumpInsn(165, catchLabel); // IF_ACMPEQ
            BytecodeConstants.emitInstanceLookup(mw, className);
            mw.visitInsn(89);
            mw.visitTypeInsn(193, className); // INSTANCEOF
            // An instance that is not of className also falls back to the body.
            mw.visitJumpInsn(153, catchLabel);     // IFEQ
            mw.visitTypeInsn(192, className); // CHECKCAST
            catchLocals = BytecodeConstants.emitLoadArguments(mw, generatedArgs, false);

            MethodGuard.emitEnd(mw);
            if (guarded) {
                mw.visitMethodInsn(185, className, name, desc, true);
            } else {
                mw.visitMethodInsn(182, className, name, desc, false);
            }
            // Return opcode matching the descriptor's return type.
            mw.visitInsn(generatedType.getOpcode(172));
        }
        mw.visitLabel(catchLabel);
        Object[] frameState = FrameUtil.buildFrameArgsFromAccess(className, access, desc);
        // One reference is on the stack at catchLabel. It is popped so the body starts with an
        // empty stack.
        mw.visitFrame(-1, frameState.length, frameState, 1, new Object[]{ClassNames.BASE_CLASS});
        mw.visitInsn(87);
        mw.visitLabel(endLabel);
        FrameUtil.emitFrameForAccess(mw, className, access, desc);
        // Two slots above the dispatch's count, so the reflective path needs at least 7.
        return Math.max(minStack, catchLocals + 2);
    }
}
