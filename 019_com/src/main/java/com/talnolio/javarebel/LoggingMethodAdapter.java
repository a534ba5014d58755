/*
 * Emits runtime tracing on top of the redirection adapter: one message with the class and method
 * at entry, and one before every call naming the callee.
 */
package com.talnolio.javarebel;

public class LoggingMethodAdapter extends MethodRedirectionAdapter {
    private final String methodName2;

    public LoggingMethodAdapter(ReloadableClassVisitor classCtx, MethodVisitor mv, int access, String method, String desc, int methodSlot) {
        super(classCtx, mv, access, method, desc, methodSlot);
        this.methodName2 = method;
    }

    @Override
    protected void afterVisitCode() {
        // Emitted before the parent's entry check, so the enter message prints even when that
        // check jumps away.
        BytecodeEmitHelper.emitPrintErr(mv, String.format("[DPMA-Enter] %s.%s", new Object[]{config.getName(), methodName2}));
        super.afterVisitCode();
    }

    @Override
    public void visitMethodInsn(int opcode, String type, String method, String desc) {
        BytecodeEmitHelper.emitPrintErr(mv, String.format("[DPMA] %s.%s >> %s.%s%s", new Object[]{config.getName(), methodName2, type, method, desc}));
        super.visitMethodInsn(opcode, type, method, desc);
    }
}
