/*
 * Turns the patched class into a cache cleaner: it implements CacheCleaner, registers each new
 * instance with the integration, and gains a jrClearCache method that calls the class's own
 * clearBeanInfoCache.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanInfoCacheProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader cl, CtClass c) throws Exception {
		// The inserted code names IntegrationFactory without its package, so this import must come
		// before that code is compiled.
		pool.importPackage("org.zeroturnaround.javarebel");
		c.addInterface(pool.get(CacheCleaner.class.getName()));
		for (CtConstructor m : c.getDeclaredConstructors()) {
			if (m.callsSuper())
			{
				m.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
			}
		}
		c.addMethod(CtNewMethod.make("public void jrClearCache() {  clearBeanInfoCache();}", c));
	}
}
