/*
 * Rewrites object-field reads so that, for a reloadable object, a versioned field's value is taken
 * by reflection from __obj instead of from the original getObject call. Each read of keys or
 * readKeys advances the __i cursor, which keeps the index into fields in step with the loop.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ObjectGetterEditor extends ExprEditor {

	final SerializedFieldValuesPatcher owner;

	ObjectGetterEditor(SerializedFieldValuesPatcher owner) {
		this.owner = owner;
	}

	public void edit(FieldAccess fa) throws CannotCompileException {
		// __i starts at numPrimFields - 1 here, so with 3 primitive fields the first read moves it
		// to 3, the first object entry in fields.
		if ("keys".equals(fa.getFieldName()) || "readKeys".equals(fa.getFieldName())) {
			fa.replace("{" +
					"  __i++;" +
					"  $_ = $proceed();" +
					"}");
		}
	}

	public void edit(MethodCall mc) throws CannotCompileException {
		if ("getObject".equals(mc.getMethodName())) {
			// handled stays false when the class is not reloadable or the field is null or not
			// versioned; the original call then runs with its own arguments.
			mc.replace("{" +
					"  boolean handled = false;" +
					"  if (__isReloadableClass) {" +
					"    " + Field.class.getName() + " rf = fields[__i].getField();" +
					"    if (rf != null && " + FieldAccessCache.class.getName() + "#isVersioned(rf)) {" +
					"      rf.setAccessible(true);" +
					"      $_ = rf.get(__obj);" +
					"      handled = true;" +
					"    }" +
					"  }" +
					"  if (!handled) {" +
					"    $_ = $proceed($$);" +
					"  }" +
					"}");
		}
	}

}
