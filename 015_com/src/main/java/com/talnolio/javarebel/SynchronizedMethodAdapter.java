/*
 * Replaces a synchronized method's implicit lock with an explicit MONITORENTER at the start of the
 * method and a MONITOREXIT in the exit handler. The lock is the monitor that MonitorHelper derives
 * from the class constant (static methods) or from this (instance methods). The monitor is kept in
 * a new local so that the exit releases the same object. visitFrame patches frames so that local 0
 * holds the owner class.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

class SynchronizedMethodAdapter extends MethodAdapterBase {

	private final LocalVariableVisitor delegate;
	private final MethodVisitor original;
	private final String classDesc;
	private final int access;
	private final boolean isStatic;
	private int lockVar;

	public SynchronizedMethodAdapter(LocalVariableVisitor delegate, MethodVisitor original, String classDesc, int access) {
		super(delegate);
		this.delegate = delegate;
		this.original = original;
		this.classDesc = classDesc;
		this.access = access;
		this.isStatic = Modifier.isStatic(access);
	}

	private void emitMonitor(boolean enter) {
		if (enter) {
			// The lock object is pushed through the delegate, but the monitor lookup and the
			// ASTORE into lockVar are written to the original visitor directly.
			lockVar = delegate.newLocal(TypeDescriptor.getType((Class<?>)Object.class));
			// lock object
			if (isStatic) {
				super.visitLdc(TypeDescriptor.getType("L" + classDesc + ";"));
			} else {
				super.visitVarInsn(25, 0); // ALOAD
			}
			MonitorHelper.emitGetMonitor(original);
			super.visitInsn(89); // DUP
			original.visitVarInsn(58, lockVar); // ASTORE
			super.visitInsn(194); // MONITORENTER
		} else {
			original.visitVarInsn(25, lockVar); // ALOAD
			super.visitInsn(195); // MONITOREXIT
		}
	}

	@Override
	protected void visitCode() {
		// The original access flags are passed on before the monitor is entered.
		ReflectionCallRewriter.emitModifiersAnnotation(original, access);
		emitMonitor(true);
	}

	@Override
	protected void emitExceptionHandler(boolean endHandler) {
		if (!endHandler) {
			// The handler frame lists only this (or nothing for a static method), with a Throwable
			// on the stack. For the closing handler no frame is emitted before the exit.
			Object[] locals = isStatic? ArrayHelpers.EMPTY : new Object[] {classDesc};
			super.visitFrame(-1, locals.length, locals, 1, new Object[] {TypeDescriptor.getInternalName(Throwable.class)});
		}
		emitMonitor(false);
	}

	@Override
	public void visitFrame(int type, int nLocals, Object[] localTypes, int nStack, Object[] stackTypes) {
		if (type != -1) throw new IllegalStateException("ClassReader.accept() should be called with EXPAND_FRAMES flag");
		// replace the placeholder for 'this' with the owner class
		if (!isStatic) {
			if (nLocals > 0 && localTypes.length > 0 && ClassTransformer.THIS_MARKER.equals(localTypes[0])) {
				// The array is copied before the replacement so the caller's array is not changed.
				// An instance frame with no locals gets this added instead.
				localTypes = ArrayHelpers.copyOf(localTypes);
				localTypes[0] = classDesc;
			} else if (nLocals == 0) {
				localTypes = new Object[] {classDesc};
				nLocals = 1;
			}
		}
		super.visitFrame(type, nLocals, localTypes, nStack, stackTypes);
	}
}
