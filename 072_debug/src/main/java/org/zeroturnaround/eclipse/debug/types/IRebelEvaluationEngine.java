package org.zeroturnaround.eclipse.debug.types;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.eval.ICompiledExpression;
import org.eclipse.jdt.debug.eval.IEvaluationListener;

/**
 * Interface used to compile and evaluate expressions from within Rebel evaluation process.
 *
 */
public interface IRebelEvaluationEngine {

	/**
	 * Interface method to get the EvaluateManager to run any java expression in the debugged VM.
	 * 
	 * @return an {@link ICompiledExpression} for the given expression
	 * @throws DebugException when expression compilation fail.
	 * 
	 * @see IRebelEvaluationEngine 
	 */
	ICompiledExpression getCompiledExpression(String expressionText, IJavaStackFrame stackFrame) throws DebugException;

	/**
	 * Evaluates an expression.  Only one expression can be evaluated at a time
	 * by an evaluation engine. Evaluation may be suspended or run until
	 * a breakpoint is hit in another expression evaluation engine.
	 *
	 * @param snippet expression to evaluate
	 * @param frame context in which to evaluate the expression, determining
	 *  the variable bindings accessible to the expression
	 * @param listener listener to be notified upon completion of evaluation
	 * @param evaluationFlags bit-wise flags indicating evaluation operations
	 *  to perform. For valid flags, @see IJavaEvaluationEngine.EVAL.*
	 * @param hitBreakpoints when evaluating the snippet, whether or not to
	 *  allow breakpoints that are 'hit' to be handled
	 * @exception DebugException if this method fails.  Reasons include:
	 * <ul>
	 *  <li>evaluation is already in progress</li>
	 *  <li>Failure of the underlying VM error</li>
	 * </ul>
	 *
	 * @see IRebelEvaluationEngine 
	 * 
	 * @see IJavaEvaluationEngine
	 */
	void evaluate(String expression, IJavaStackFrame frame,
			IEvaluationListener eval, int evaluationFlags, boolean forceSuspend)
			throws DebugException;

}
