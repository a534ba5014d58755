/*
 * Makes the patched class a registered cache cleaner whose added jrClearCache method empties its
 * map field.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MapCacheClearProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws Exception {
		pool.importPackage("org.zeroturnaround.javarebel");
		clazz.addInterface(pool.get(CacheCleaner.class.getName()));
		for (CtConstructor m : clazz.getDeclaredConstructors()) {
			if (m.callsSuper()) {
				m.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
			}
		}
		// The source is compiled against the patched class, so it needs a field named map with a
		// clear method; otherwise the compile step throws.
		clazz.addMethod(CtNewMethod.make("public void jrClearCache() {  map.clear();}", clazz));
	}

}
