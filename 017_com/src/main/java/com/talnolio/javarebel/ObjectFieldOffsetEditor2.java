/*
 * Rewrites a constructor so that, for reloadable classes, offsets of versioned fields are stored
 * in an encoded negative form and the offsets array gets one spare slot. Both replacements read
 * the __isProxyClass local, which SerializedFieldValuesPatcher sets before this editor runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ObjectFieldOffsetEditor2 extends ExprEditor {

	final SerializedFieldValuesPatcher owner;

	ObjectFieldOffsetEditor2(SerializedFieldValuesPatcher owner) {
		this.owner = owner;
	}

	public void edit(MethodCall call) throws CannotCompileException {
		// Encoding with -offset - 2 maps offset 0 to -2 and offset 12 to -14, so encoded values
		// stay below -1 and never collide with a -1 result, which is passed through untouched.
		if ("objectFieldOffset".equals(call.getMethodName())) {
			call.replace("{" +
					"  int offset = $proceed($1);" +
					"  if (offset != -1 && __isProxyClass && " + FieldAccessCache.class.getName() + "#isVersioned($1))" +
					"    offset = -offset - 2;" +
					"  $_ = offset;" +
					"}");
		}
	}

	public void edit(FieldAccess access) throws CannotCompileException {
		// A fresh array one slot longer than the assigned one is stored instead, and it starts
		// zero-filled. That extra length is what the fields.length < offsets.length test in the
		// copy-method prologues detects.
		if (access.isWriter() && "offsets".equals(access.getFieldName())) {
			access.replace("{" +
					"  if (__isProxyClass)" +
					"    $proceed(new int[$1.length + 1]);" +
					"  else" +
					"    $proceed($1);" +
					"}");
		}
	}

}
