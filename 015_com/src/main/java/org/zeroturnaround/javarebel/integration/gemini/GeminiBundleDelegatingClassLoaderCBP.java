/*
 * Makes the delegating loader act as its own ClassResourceSource and registers it with
 * IntegrationFactory. Both arguments of the registration are the instance itself, and plugins are
 * disabled for it right after. findClass first returns an already loaded class, then asks
 * IntegrationFactory for a reloadable one. The original findClass body runs only when both lookups
 * give null.
 */
package org.zeroturnaround.javarebel.integration.gemini;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers Gemini bundle delegating class loaders as class resource sources, disables plugins for them
 * and looks up reloadable classes in findClass().
 */
public class GeminiBundleDelegatingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("org.zeroturnaround.javarebel");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.generic");

		// The registration passes $0 as the resource source, which matches that parameter only
		// because of this interface.
		ctClass.addInterface(classPool.get(ClassResourceSource.class.getName()));

		for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
			if (ctConstructor.callsSuper()) { // only constructors that call super, so each instance registers once
				ctConstructor.insertAfter(
					"IntegrationFactory.getInstance().registerClassLoader($0, $0);" +
					"IntegrationFactory.getInstance().disablePlugins($0);"
				);
			}
		}

		// A class without findClass makes getDeclaredMethod throw here, and processing of the
		// class fails.
		ctClass.getDeclaredMethod("findClass")
		       .insertBefore(
		"Class result = findLoadedClass($1);" +
		"if (result != null)" +
		"  return result;" +
		"result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
		"if (result != null)" +
		"  return result;");

		// Each of the three added methods returns null for any name, so as a source this loader
		// reports no class or local resources of its own.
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
