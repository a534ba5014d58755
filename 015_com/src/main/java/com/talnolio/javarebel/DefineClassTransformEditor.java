package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.util.ByteBufferConverter;

class DefineClassTransformEditor extends ExprEditor {

	final DefineClassProcessor processor;

	DefineClassTransformEditor(DefineClassProcessor processor) {
		this.processor = processor;
	}

	@Override
	public void edit(MethodCall m) throws CannotCompileException {
		// Every call named transform inside defineClass is wrapped. $2 is the class name, and $1
		// is passed on as the second monitor argument.
		if ("transform".equals(m.getMethodName())) {
			//check does the instrumented method call have a JBoss specific API
			boolean isJBoss = "org.jboss.modules.ClassTransformer".equals(m.getClassName());
			//pass class name and bytecode to enterMonitor;
			//for JBoss the bytecode is the ByteBuffer in the fourth argument,
			//converted by ByteBufferConverter
			m.replace("{" +
				"  " + ReloadMonitor.class.getName() + ".enterMonitor($2, $1, " + (isJBoss ? ByteBufferConverter.class.getName() + ".convert($4)" : "$5") + ");" +
				"  try {" +
				"    $_ = $proceed($$);" +
				"  }" +
				"  finally {" +
				"    " + ReloadMonitor.class.getName() + ".exitMonitor($2);" +
				"  }" +
			"}");
		}
	}
}
