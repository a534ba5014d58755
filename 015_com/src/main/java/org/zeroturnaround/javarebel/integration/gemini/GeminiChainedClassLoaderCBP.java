/*
 * Turns a chained class loader into its own ClassResourceSource by adding the interface and three
 * methods that return null. Each instance registers itself with IntegrationFactory after its
 * super-calling constructors. Its class lookup is prefixed with a check for already loaded and
 * reloadable classes.
 */
package org.zeroturnaround.javarebel.integration.gemini;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This CBP makes ChainedClassLoaders reloadable in Gemini.
 */
public class GeminiChainedClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("java.util");
		classPool.importPackage("org.zeroturnaround.javarebel");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addInterface(classPool.get(ClassResourceSource.class.getName()));

		for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
			if (ctConstructor.callsSuper()) { // only constructors that call super, so each instance registers once
				ctConstructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
			}
		}

		CtMethod method;

		// doLoadClass(String) is preferred when declared, and otherwise loadClass(String) is used.
		// If neither exists, the second NotFoundException escapes and processing fails.
		try {
			method = ctClass.getDeclaredMethod("doLoadClass",
					classPool.get(new String[]{String.class.getName()}));
		}
		catch (NotFoundException e) {
			method = ctClass.getDeclaredMethod("loadClass",
					classPool.get(new String[]{String.class.getName()}));
		}


		// The checks run under the loader's own monitor, so two threads do not interleave them on
		// the same loader. The lock is released before the original method body runs, and that
		// body runs only when both lookups return null.
		method.insertBefore(
		"synchronized (this) {" +
		"  Class result = findLoadedClass($1);" +
		"  if (result != null)" +
		"    return result;" +
		"  result = IntegrationFactory.getInstance().findReloadableClass(this, $1);" +
		"  if (result != null)" +
		"    return result;" +
		"}");

		// These null-returning methods only satisfy the added interface, and for any name they
		// report no class or local resource.
		ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
						   "  return null;" +
						   "}", ctClass));

		ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
				   "  return null;" +
				   "}", ctClass));

		ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
				   "  return null;" +
				   "}", ctClass));
	}
}
