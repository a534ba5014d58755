/*
 * Rewrites registerInjectionManager so that each read of its injectionManager field yields null
 * while the "JR_JERSEY2_RELOAD" monitor is active, and the real field value otherwise.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GenericInjectionManagerStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
		// Imports the package so that the injected source can name MonitorUtil without
		// qualification.
		pool.importPackage("org.zeroturnaround.javarebel.integration.util");
		ctClass.getDeclaredMethod("registerInjectionManager").instrument(new ExprEditor() {
			@Override
			public void edit(FieldAccess f) throws CannotCompileException {
				if (f.isReader() && f.getFieldName().equals("injectionManager")) {
					// $_ receives the expression's result and $proceed($$) performs the original
					// field read, so outside a reload the method behaves unchanged.
					f.replace("if (MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {  $_ = null;} else {  $_ = $proceed($$);}");
				}
			}

		});
	}

}
