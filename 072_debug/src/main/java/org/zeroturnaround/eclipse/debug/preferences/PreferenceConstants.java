/*
 * Holds the string keys under which the debug plug-in's boolean preferences are stored; the
 * initializer and any reader must use these exact strings to reach the same stored value.
 */
package org.zeroturnaround.eclipse.debug.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {
	public static final String ENABLE_EXPRESSION_EVAL = "expressionEvaluationEnabled";
	public static final String ENABLE_HOTSWAP = "hotswapEnabled";
	public static final String ENABLE_STEP_HANDLING = "stepHandlingEnabled";
	public static final String USE_NEW_DEBUGGER_INTEGRATION = "useNewDebuggerIntegration";
	public static final String PREVENT_STEPPING_TO_REBEL_CODE = "preventSteppingToRebelCode";
	public static final String ENABLE_DEBUGGER_LOGGING = "enableDebuggerLogging";
}
