package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * The HK2 locator counterpart of GenericInjectionManagerStoreCBP: rewrites registerLocator so that
 * every read of the locator field yields null while the JR_JERSEY2_RELOAD monitor is active, so the
 * locator of a reloaded application replaces the old one.
 */
public class GenericHk2LocatorManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
		pool.importPackage("org.zeroturnaround.javarebel.integration.util");
		ctClass.getDeclaredMethod("registerLocator").instrument(new ExprEditor() {
			@Override
			public void edit(FieldAccess f) throws CannotCompileException {
				if (f.isReader() && f.getFieldName().equals("locator")) {
					f.replace("if (MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {  $_ = null;} else {  $_ = $proceed($$);}");
				}
			}

		});
	}

}
