/*
 * Rewrites calls to sun.misc.Unsafe methods named in UnsafeAccessProcessor's put and get lists, so
 * that the first argument first passes through StateMigrator.forceStateMigrate. Calls with
 * matching names on any other class are left alone.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.StateMigrator;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class UnsafeAccessCallEditor extends ExprEditor {

	final UnsafeAccessProcessor processor;

	UnsafeAccessCallEditor(UnsafeAccessProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void edit(MethodCall m) throws CannotCompileException {
		if(UnsafeAccessProcessor.putMethodNames.contains(m.getMethodName())){
			if(m.getClassName().equals("sun.misc.Unsafe")){
				// The offset and value arguments pass through unchanged; only the target object is
				// replaced with forceStateMigrate's result.
				m.replace("$_ = $proceed("+StateMigrator.class.getName()+".forceStateMigrate($1, true), $2, $3);");
			}
		}else if(UnsafeAccessProcessor.getMethodNames.contains(m.getMethodName())){
			if(m.getClassName().equals("sun.misc.Unsafe")){
				// The get forms take the object and offset, so only $1 is replaced and the value
				// read is assigned to $_.
				m.replace("$_ = $proceed("+StateMigrator.class.getName()+".forceStateMigrate($1, true), $2);");
			}
		}
	}
	
}
