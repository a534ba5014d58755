/*
 * Rewrites primitive-field reads so that, for a reloadable object, a versioned field is read by
 * reflection and unboxed to the primitive the original getter would return. Reads of the keys
 * cursor increment __i, and the getter replacement uses that index into fields. Both rely on
 * locals that SerializedFieldValuesPatcher declares and initialises.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PrimitiveGetterEditor extends ExprEditor {

	final SerializedFieldValuesPatcher owner;

	PrimitiveGetterEditor(SerializedFieldValuesPatcher owner) {
		this.owner = owner;
	}

	public void edit(FieldAccess fa) throws CannotCompileException {
		// __i starts at -1 in the primitive methods, so the first read of keys or readKeys makes
		// it 0, the first entry in fields.
		if ("keys".equals(fa.getFieldName()) || "readKeys".equals(fa.getFieldName())) {
			fa.replace("{" +
					"  __i++;" +
					"  $_ = $proceed();" +
					"}");
		}
	}

	public void edit(MethodCall mc) throws CannotCompileException {
		// Each of the eight getter names maps to a cast and an unboxing of the reflected value;
		// for example, getInt yields ((Integer) val).intValue(). Any other name leaves
		// castAndUnboxation null and the call unchanged.
		String castAndUnboxation = null;
		if ("getBoolean".equals(mc.getMethodName())) {
			castAndUnboxation = "((Boolean) val).booleanValue()";
		} else if ("getByte".equals(mc.getMethodName())) {
			castAndUnboxation = "((Byte) val).byteValue()";
		} else if ("getChar".equals(mc.getMethodName())) {
			castAndUnboxation = "((Character) val).charValue()";
		} else if ("getShort".equals(mc.getMethodName())) {
			castAndUnboxation = "((Short) val).shortValue()";
		} else if ("getInt".equals(mc.getMethodName())) {
			castAndUnboxation = "((Integer) val).intValue()";
		} else if ("getFloat".equals(mc.getMethodName())) {
			castAndUnboxation = "((Float) val).floatValue()";
		} else if ("getLong".equals(mc.getMethodName())) {
			castAndUnboxation = "((Long) val).longValue()";
		} else if ("getDouble".equals(mc.getMethodName())) {
			castAndUnboxation = "((Double) val).doubleValue()";
		}

		// Field.get returns a primitive boxed as an Object, so the value must be cast to its
		// wrapper and unboxed before it is assigned to $_.
		if (castAndUnboxation != null) {
			mc.replace("{" +
					"  boolean handled = false;" +
					"  if (__isReloadableClass) {" +
					"    " + Field.class.getName() + " rf = fields[__i].getField();" +
					"    if (rf != null && " + FieldAccessCache.class.getName() + "#isVersioned(rf)) {" +
					"      rf.setAccessible(true);" +
					"      Object val = rf.get(__obj);" +
					"      $_ = " + castAndUnboxation + ";" +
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
