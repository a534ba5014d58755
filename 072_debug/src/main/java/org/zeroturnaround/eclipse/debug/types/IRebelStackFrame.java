package org.zeroturnaround.eclipse.debug.types;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaReferenceType;

/**
 * Interface used to indicate that current stack frame is located in {@link IRebelClassType}.
 *
 */
public interface IRebelStackFrame {

	/**
	 * Method is used to get {@link IJavaReferenceType} of current class instead of
	 * generated one.
	 *
	 * @see IRebelStackFrame
	 */
	IJavaReferenceType getReferenceType() throws DebugException;

	/**
	 * Method is used to detect if current method is static in rebel class instead of
	 * generated one.
	 *
	 * @see IRebelStackFrame
	 */
	boolean isStatic() throws DebugException;

}
