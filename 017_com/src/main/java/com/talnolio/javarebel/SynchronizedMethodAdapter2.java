package com.talnolio.javarebel;

/**
 * Wraps the body of a formerly <code>&lt;synchronized&gt;</code> method
 * in <code>MONITORENTER</code> and <code>MONITOREXIT</code> on
 * this object or the owner class.
 *
 */
public class SynchronizedMethodAdapter2 extends TryFinallyAdviceAdapter {

    private final boolean isStatic;
    private final String className;
    private final String descriptor;

    /**
     * Set in visitMaxs and reset after one use, so exit code emitted from there gets one frame.
     */
    private boolean modified = false;

    public SynchronizedMethodAdapter2(MethodVisitor mv, String owner, String desc, boolean isStatic) {
        super(mv);
        this.className = owner;
        this.isStatic = isStatic;
        this.descriptor = desc;
    }

    /**
     * Static methods lock the owner Class, instance methods lock slot 0.
     */
    protected void emitEnterCode() {
        // Load $this or Class on top of stack
        if (isStatic) {
            exitOnReturn();
        } else {
            mv.visitVarInsn(25 /* ALOAD */, 0);
        }
        mv.visitInsn(194 /* MONITORENTER */);
    }

    protected void emitExitCode() {
        if (modified) {
            modified = false;
            // The frame declares the argument locals and one Throwable on the operand stack.
            Object[] stack = BytecodeHelper2.frameLocals(className, isStatic ? 8 : 0, descriptor, new String[0]);
            int locals = stack.length;
            // The Throwable class is looked up once and cached in throwableClass.
            visitFrame(-1, locals, stack, 1, new Object[] {TypeDescriptor.getInternalName(throwableClass != null ? throwableClass : (throwableClass = new Throwable[0].getClass().getComponentType()))});
        }
        // Must lock the same object as emitEnterCode, or MONITOREXIT fails at run time.
        if (isStatic) {
            exitOnReturn();
        } else {
            mv.visitVarInsn(25 /* ALOAD */, 0);
        }
        mv.visitInsn(195 /* MONITOREXIT */);
    }


    private void exitOnReturn() {
        // Load the owner class on the stack
        BytecodeHelper2.emitJrClassCall(mv, className);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        // Must precede super.visitMaxs, which can emit exit code that needs the frame.
        modified = true;
        super.visitMaxs(maxStack, maxLocals);
    }

    static Class throwableClass;

}
