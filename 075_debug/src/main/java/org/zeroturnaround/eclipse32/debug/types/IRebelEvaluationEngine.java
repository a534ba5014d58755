/*
 * Abstracts a JDT evaluation engine: evaluate runs a snippet in a stack frame and hands results to
 * the listener, while getCompiledExpression compiles a snippet against a frame.
 */
package org.zeroturnaround.eclipse32.debug.types;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.eval.ICompiledExpression;
import org.eclipse.jdt.debug.eval.IEvaluationListener;

public interface IRebelEvaluationEngine {
    void evaluate(String snippet, IJavaStackFrame frame, IEvaluationListener listener, int evaluationDetail, boolean hitBreakpoints) throws DebugException;

    ICompiledExpression getCompiledExpression(String snippet, IJavaStackFrame frame) throws DebugException;
}
