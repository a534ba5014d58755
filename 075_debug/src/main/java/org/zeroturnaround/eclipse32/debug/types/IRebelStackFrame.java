/*
 * Abstracts a stack frame's static-context check and its reference type lookup, both able to throw
 * DebugException.
 */
package org.zeroturnaround.eclipse32.debug.types;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaReferenceType;

public interface IRebelStackFrame {
    boolean isStatic() throws DebugException;

    IJavaReferenceType getReferenceType() throws DebugException;
}
