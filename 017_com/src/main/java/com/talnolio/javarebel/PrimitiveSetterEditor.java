/*
 * Rewrites primitive-field writes so that, for a reloadable object, a versioned field is set by
 * reflection on __obj instead of through the original set or put call. Each read of keys or
 * writeKeys advances __i, and the replacement uses fields[__i] to find the field to write, in the
 * order the loop walks.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PrimitiveSetterEditor extends ExprEditor {

	final SerializedFieldValuesPatcher owner;

	PrimitiveSetterEditor(SerializedFieldValuesPatcher owner) {
		this.owner = owner;
	}

	public void edit(FieldAccess fa) throws CannotCompileException {
		// __i starts at -1, so the first cursor read gives index 0.
		if ("keys".equals(fa.getFieldName()) || "writeKeys".equals(fa.getFieldName())) {
			fa.replace("{" +
					"  __i++;" +
					"  $_ = $proceed();" +
					"}");
		}
	}

	public void edit(MethodCall mc) throws CannotCompileException {
		// Both the set and the put name are matched for each of the eight primitive types.
		// boxingClass holds constructor text, such as new Integer, that wraps the value.
		String boxingClass = null;
		if ("setBoolean".equals(mc.getMethodName()) || "putBoolean".equals(mc.getMethodName())) {
			boxingClass = "new Boolean";
		} else if ("setByte".equals(mc.getMethodName()) || "putByte".equals(mc.getMethodName())) {
			boxingClass = "new Byte";
		} else if ("setChar".equals(mc.getMethodName()) || "putChar".equals(mc.getMethodName())) {
			boxingClass = "new Character";
		} else if ("setShort".equals(mc.getMethodName()) || "putShort".equals(mc.getMethodName())) {
			boxingClass = "new Short";
		} else if ("setInt".equals(mc.getMethodName()) || "putInt".equals(mc.getMethodName())) {
			boxingClass = "new Integer";
		} else if ("setFloat".equals(mc.getMethodName()) || "putFloat".equals(mc.getMethodName())) {
			boxingClass = "new Float";
		} else if ("setLong".equals(mc.getMethodName()) || "putLong".equals(mc.getMethodName())) {
			boxingClass = "new Long";
		} else if ("setDouble".equals(mc.getMethodName()) || "putDouble".equals(mc.getMethodName())) {
			boxingClass = "new Double";
		}

		// $3 is the third argument of the call, the value being written; it is boxed because
		// Field.set takes an Object. When no name matches, boxingClass stays null and the call is
		// kept.
		if (boxingClass != null) {
			mc.replace("{" +
					"  boolean handled = false;" +
					"  if (__isReloadableClass) {" +
					"    " + Field.class.getName() + " rf = fields[__i].getField();" +
					"    if (rf != null && " + FieldAccessCache.class.getName() + "#isVersioned(rf)) {" +
					"      rf.setAccessible(true);" +
					"      Object val = " + boxingClass + "($3);" +
					"      rf.set(__obj, val);" +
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
