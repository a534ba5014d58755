/*
 * Patches the init method so that a value returned by getSystemProperty inside it becomes null
 * when it names either of two DelegatingContextSelector classes and that class cannot be loaded.
 * The private static helper canLoadClass is added first, because the replacement code in init
 * calls it. A class without a declared init is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.logback;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ContextSelectorStaticBinderCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		CtMethod initMethod = JavassistUtil.getDeclaredMethod(ctClass, "init");
		if (initMethod == null) {
			return;
		}
		// Returns true only when Loader.loadClass succeeds. ClassNotFoundException gives false,
		// and any other exception propagates to the caller.
		CtMethod canLoadClassMetod = CtNewMethod.make("private static boolean canLoadClass(String className) {"+
				"  try {" +
				"     ch.qos.logback.core.util.Loader#loadClass(className);" +
				"     return true;" +
				"  }" + 
				"  catch (ClassNotFoundException e) {" +
				"  }" +
				"  return false;" +
				"}", ctClass);
		ctClass.addMethod(canLoadClassMetod);
		initMethod.instrument(new ExprEditor() {
		    public void edit(MethodCall m) throws CannotCompileException {
		        if ("getSystemProperty".equals(m.getMethodName())) {
		        	// $proceed($$) still makes the original call. The result becomes null only
		        	// when it matches one of the names and the load fails, so loadable selectors
		        	// and all other property values pass through unchanged.
		        	m.replace("$_ = $proceed($$);" +
		        			"if (" +
		        			"(\"org.eclipse.virgo.medic.log.logback.DelegatingContextSelector\".equals($_) || " +
		        			"\"org.eclipse.virgo.medic.log.impl.logback.DelegatingContextSelector\".equals($_)) && " +
		        			"!canLoadClass($_)) {" +
		        			"  $_ = null;" +
		        			"}");
		        }
		    }

		});
    }
	
}
