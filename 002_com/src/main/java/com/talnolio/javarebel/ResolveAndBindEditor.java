/*
 * Edits calls named resolveAndBind on any receiver. It adds "java.instrument" to the call's second
 * argument, then runs the original call with the same arguments and keeps its result as the call's
 * value.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ResolveAndBindEditor extends ExprEditor {
	final BootMethodInstrumenter owner;

	ResolveAndBindEditor(BootMethodInstrumenter owner) {
		this.owner = owner;
	}

	@Override
	public void edit(MethodCall staticCall) throws CannotCompileException {
		if ("resolveAndBind".equals(staticCall.getMethodName())) {
			staticCall.replace("$2.add(\"java.instrument\");" + "$_ = $proceed($$);");
		}
	}
}
