/*
 * Rewrites a synchronized method so it takes its lock through emitted code. At method start it
 * emits an entry call tied to SynchronizedMethod and then enters a monitor on the lock object, and
 * at each exit the base reports it reloads that object and exits the monitor. The lock is this for
 * instance methods and the class constant for static ones, passed through
 * MonitorEmitter.emitGetMonitor first.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

class SynchronizedMethodWriter extends AdviceBaseAdapter {
    private final BaseMethodAdapter guard;
    private final MethodVisitor delegate;
    private final String className;
    private final boolean isStatic;
    private final Object[] localTypes;

    /**
     * Filled in by the entering call, so visitCode must run before any exit is emitted.
     */
    private int lockSlot;

    public SynchronizedMethodWriter(BaseMethodAdapter guard, MethodVisitor delegate, String className, int mAccess, String mDesc) {
        super(guard);
        this.guard = guard;
        this.delegate = delegate;
        this.className = className;
        isStatic = Modifier.isStatic(mAccess);
        localTypes = FrameLocals.buildFrameLocals(className, mAccess, mDesc);
    }

    // enter: load the lock object, store it in a local and MONITORENTER; exit: reload and MONITOREXIT
    private void emitMonitor(boolean enter) {
        if (enter) {
            lockSlot = guard.newLocal(TypeDescriptor.getType(Object.class));
            guard.monitorUsed = true;
            if (isStatic) {
                super.visitLdcInsn(TypeDescriptor.getType("L" + className + ";"));
            } else {
                super.visitVarInsn(25, 0);
            }
            MonitorEmitter.emitGetMonitor(delegate);
            super.visitInsn(89);
            // Some instructions go to delegate directly, bypassing guard and this adapter, while
            // the others pass through super.
            delegate.visitVarInsn(58, lockSlot);
            super.visitInsn(194);
        } else {
            delegate.visitVarInsn(25, lockSlot);
            super.visitInsn(195);
        }
    }

    @Override
    protected void visitCode() {
        emitEntryCall(TypeDescriptor.getType(SynchronizedMethod.class), true).end();
        emitMonitor(true);
    }

    @Override
    protected void emitExit(boolean normalExit) {
        if (!normalExit) {
            // On an exceptional exit a full frame is declared first, with the method's locals from
            // FrameLocals and a single Throwable on the stack.
            super.visitFrame(-1, localTypes.length, localTypes, 1, new Object[]{"java/lang/Throwable"});
        }
        emitMonitor(false);
    }
}
