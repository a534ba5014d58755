/*
 * Instruments a web application class loader through start, stop and loadClass(String, boolean).
 * In loadClass, a name containing $ first returns an already loaded class, then tries the
 * superclass findClass. A ClassNotFoundException from that is swallowed, so the original loadClass
 * body still runs.
 */
package org.zeroturnaround.javarebel.integration.gemini;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers BundleWebappClassLoader with the integration on start() and unregisters it on stop().
 */
public class BundleWebappClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("java.io");
		classPool.importPackage("org.zeroturnaround.javarebel");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.generic");
		// The injected snippets use short names from these packages, so the imports must come
		// before any instrumentation below.
		classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
		classPool.importPackage("org.zeroturnaround.javarebel.support");

		processStart(classPool, ctClass);
		processStop(classPool, ctClass);

		// pass inner classes to findClass() first
		ctClass.getDeclaredMethod("loadClass", classPool.get(new String[]{"java.lang.String", "boolean"}))
		       .insertBefore(
		"{"+
		"  if ($1.indexOf(\"$$\") != -1) {" +
		"    Class clazz = findLoadedClass($1);" +
		"    if (clazz != null) {" +
		"      return clazz;" +
		"    }" +
		"    try {" +
		"     return super.findClass($1);" +
		"    }" +
		"    catch (ClassNotFoundException e) {}" +
		"  }" +
		"}");
	}

	private void processStop(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
		try {
			// Unregistration runs before the original stop body, and a class without stop is left
			// unchanged.
			ctClass.getDeclaredMethod("stop").insertBefore(
					"{" +
					"  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
					"}");
		}
		catch (NotFoundException e) {
			// stop() may be missing, so ignore it
		}
	}

	/**
	 * Unlike processStop, a missing start method is not caught here, so processing of the class
	 * fails.
	 */
	private void processStart(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
		// Without asFinally, registration runs only when start's body returns normally, not when
		// it throws.
		ctClass.getDeclaredMethod("start").insertAfter(
			"IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");

	}

}
