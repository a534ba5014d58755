/*
 * Rewrites every call to a method named getLogger, whatever its owner, through Javassist. Before
 * the original call runs, the rewritten code reads PlatformLogger's loggingEnabled flag
 * reflectively, and when that flag is a true Boolean it first obtains the LogManager.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

class LoggerEditor extends ExprEditor {
	final ClassWeaver weaver;

	LoggerEditor(ClassWeaver weaver) {
		this.weaver = weaver;
	}

	@Override
	public void edit(MethodCall m) throws CannotCompileException {
		if ("getLogger".equals(m.getMethodName())) {
			// In Javassist, $proceed($$) makes the original call with its own arguments and $_
			// receives its result, so callers still get the value getLogger returns.
			m.replace("Object loggingEnabled = "+ReflectionUtil.class.getName()+
					".getFieldValue(sun.util.logging.PlatformLogger.class, \"loggingEnabled\");" +
					"if (loggingEnabled != null && ((Boolean)loggingEnabled).booleanValue()) {  " +
					"java.util.logging.LogManager.getLogManager();" +
					"}" +
					"$_ = $proceed($$);");
		}
	}
}
