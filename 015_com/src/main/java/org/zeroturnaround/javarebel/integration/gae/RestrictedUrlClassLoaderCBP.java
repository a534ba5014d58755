/*
 * After every constructor of the target loader has run, the new instance registers with
 * IntegrationFactory, with a RestrictedClassResourceSource wrapping that same loader as its
 * resource source.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RestrictedUrlClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// These imports let the injected source use short class names, so they must come before
		// insertAfter compiles it.
		classPool.importPackage("org.zeroturnaround.javarebel");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.generic");

		for (CtConstructor constructor : ctClass.getConstructors()) {
			constructor.insertAfter("{" +
					"  IntegrationFactory.getInstance().registerClassLoader($0, new RestrictedClassResourceSource($0));" +
					"}");
		}
	}

}
