/*
 * Rewrites method calls inside a method body: AddTransformerCallPatcher runs it over premain, and
 * each call named addTransformer becomes a registration with the integration factory.
 */
package com.talnolio.javarebel.java5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class AddTransformerCallEditor extends ExprEditor {

	private final AddTransformerCallPatcher owner;

	AddTransformerCallEditor(AddTransformerCallPatcher owner) {
		this.owner = owner;
	}

	public void edit(MethodCall fieldAccess) throws CannotCompileException {
		// addTransformer calls are replaced by an integration processor
		if ("addTransformer".equals(fieldAccess.getMethodName())) {
			// $1 is the call's first argument, so the passed transformer ends up wrapped in
			// ClassBytecodeProcessorTransformerAdapter2.
			fieldAccess.replace(
					"{  IntegrationFactory.getInstance().addIntegrationProcessor(" +
					"new "+ClassBytecodeProcessorTransformerAdapter2.class.getName()+"($1), false);"+
					"}");
		}
	}

}
