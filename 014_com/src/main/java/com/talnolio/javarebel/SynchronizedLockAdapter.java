/*
 * Rewrites a synchronized method to lock an object obtained through MonitorCalls, for the receiver
 * or, in a static method, for its class. The same object is released on each exit.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

class SynchronizedLockAdapter extends LazyInitMethodVisitor {

	private final LocalVariablesEmitter lockSorter;

	private final MethodVisitor methodVisitor;

	private final String owner;

	private final boolean isStatic;

	private final Object[] frameLocals;

	private int lockSlot;

	public SynchronizedLockAdapter(LocalVariablesEmitter lockSorter, MethodVisitor methodVisitor, String owner, int access,
			String desc) {
		super(lockSorter);
		this.lockSorter = lockSorter;
		this.methodVisitor = methodVisitor;
		this.owner = owner;
		this.isStatic = Modifier.isStatic(access);
		this.frameLocals = BootstrapArgs.bootstrapArgsFromAccess(owner, access, desc);
	}

	private void emitMonitor(boolean enter) {
		if (enter) {
			// A fresh local is taken on each enter, and exit reuses the latest slot, so an enter
			// must be emitted before any exit.
			lockSlot = lockSorter.newLocal(TypeDescriptor.getType(Object.class));
			if (isStatic) {
				super.visitLdcInsn(TypeDescriptor.getType("L" + owner + ";"));
			} else {
				super.visitVarInsn(ALOAD, 0);
			}
			MonitorCalls.emitGetMonitor(methodVisitor);
			// One copy of the lock is stored for the exit, and the other is consumed by
			// MONITORENTER.
			super.visitInsn(DUP);
			methodVisitor.visitVarInsn(ASTORE, lockSlot);

			super.visitInsn(MONITORENTER);
		} else {
			// lock.exit
			methodVisitor.visitVarInsn(ALOAD, lockSlot);
			super.visitInsn(MONITOREXIT);
		}
	}

	@Override
	protected void emitGuardedCode() {
		visitAnnotation(TypeDescriptor.getDescriptor(SynchronizedMarker.class), true).visitEnd();
		emitMonitor(true);
	}

	@Override
	protected void emitExit(boolean normalExit) {
		if (!normalExit) {
			// On the exception path, a frame is declared with the method's starting locals and a
			// single Throwable on the stack.
			super.visitFrame(-1, frameLocals.length, frameLocals, 1, new Object[] { "java/lang/Throwable" });
		}
		emitMonitor(false);
	}
}
