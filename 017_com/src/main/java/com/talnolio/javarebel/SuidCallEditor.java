/*
 * Replaces calls to _computeSerialVersionUID with code that first asks ReflectionHelper3 for a
 * synthetic UID. ObjectStreamClassPatcher applies it to initSuid.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class SuidCallEditor extends ExprEditor {

	final ObjectStreamClassPatcher processor;

	SuidCallEditor(ObjectStreamClassPatcher processor) {
		this.processor = processor;
	}

	public void edit(MethodCall call) throws CannotCompileException {
		// The lookup runs only when the second argument is false. When that argument is true, or
		// the lookup returns null, the original call proceeds with all its arguments.
		if ("_computeSerialVersionUID".equals(call.getMethodName())) {
			call.replace("{" +
					"  Long result = null;" +
					"  if (!$2) {" +
					"     result = " +	ReflectionHelper3.class.getName() + "#getSyntheticSerialVersionUID($1);" +
					"  }" +
					"  if (result != null)" +
					"    $_ = result.longValue();" +
					"  else " +
					"    $_ = $proceed($$);" +
					"}");
		}
	}

}
