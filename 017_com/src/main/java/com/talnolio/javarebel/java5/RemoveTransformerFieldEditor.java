/*
 * Expression editor that deletes every access to a field named s_transformer, whatever class
 * declares it; AgentPremainPatcher runs it over a static initializer before removing that field.
 */
package com.talnolio.javarebel.java5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class RemoveTransformerFieldEditor extends ExprEditor {

	private final AgentPremainPatcher owner;

    RemoveTransformerFieldEditor(AgentPremainPatcher owner) {
		this.owner = owner;
	}

	public void edit(FieldAccess fieldAccess) throws CannotCompileException {
		// drop every access to the removed s_transformer field
		if ("s_transformer".equals(fieldAccess.getFieldName())) {
			fieldAccess.replace("");
		}
	}

}
