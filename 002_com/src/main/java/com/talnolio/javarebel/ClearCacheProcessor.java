/*
 * Turns the patched class into a cache cleaner: it implements CacheCleaner, each new instance
 * registers itself, and the added jrClearCache method calls the class's own no-argument clear
 * method.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClearCacheProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws Exception {
		pool.importPackage("org.zeroturnaround.javarebel");
		clazz.addInterface(pool.get(CacheCleaner.class.getName()));
		for (CtConstructor m : clazz.getDeclaredConstructors()) {
			// Only constructors that call super register the object, so a constructor chained
			// through this(...) doesn't register it twice.
			if (m.callsSuper()) {
				m.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
			}
		}
		clazz.addMethod(CtNewMethod.make("public void jrClearCache() {  clear();}", clazz));
	}

}
