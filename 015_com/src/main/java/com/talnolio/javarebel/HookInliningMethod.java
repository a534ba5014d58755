/*
 * Buffers a whole method in a RecordedMethod and emits nothing into hookMethod until the method is
 * complete, so the choice made at visitEnd can inspect the full recording.
 */
package com.talnolio.javarebel;

class HookInliningMethod extends ApiVisitor {

    private final MethodVisitor hookMethod;

    /**
     * This is true for instance hooks (the _jr$ip$ names in ReloadableClassAdapter) and false for
     * static ones (_jr$ig$).
     */
    private final boolean passesThis;
    /**
     * Field initialisers run after the super constructor, so mv is already the RecordedMethod
     * passed to super; the cast only names it.
     */
    private final RecordedMethod originalMethod = (RecordedMethod) mv;
    private final ClassDescriptor classInfo;

    public HookInliningMethod(MethodVisitor hookMethod, ClassDescriptor classInfo, boolean passesThis, int access, String name, String desc, String sig, String[] exceps) {
        super(new RecordedMethod(access, name, desc, sig, exceps));
        this.hookMethod = hookMethod;
        this.passesThis = passesThis;
        this.classInfo = classInfo;
    }

    @Override
    public void visitEnd() {
        // visitEnd is passed to the recorder before anything is inspected or replayed.
        super.visitEnd();

        // Replay either a generated call to the companion method or the recorded original body
        int companionIndex = HookIndexes.indexOf(originalMethod);
        // -1 means there is no companion index; a null method from the settings also falls back to
        // the recorded body.
        if (companionIndex != -1) {
            MethodInfo2 method = classInfo.getCompanionSettings().getMethod(companionIndex);
            if (method != null) {
                RecordedMethod mLambda = new RecordedMethod();
                if (passesThis) {
                    boolean replaceable = InvokeRewriter.isExcluded(classInfo, method);
                    HookCodegen.emitInstanceHookCall(mLambda, classInfo.getClassName(), method, replaceable);
                } else {
                    HookCodegen.emitStaticHookCall(mLambda, classInfo.getClassName(), method);
                }

                // The generated call stands in for the whole original body; the early return keeps
                // the recording from being replayed as well.
                mLambda.accept(hookMethod);
                return;
            }
        }
        originalMethod.accept(hookMethod);
    }
}
