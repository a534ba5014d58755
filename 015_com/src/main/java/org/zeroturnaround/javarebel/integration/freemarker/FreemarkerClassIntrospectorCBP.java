/*
 * Adds a reload check at the start of the introspector's get method, using its first argument as
 * the class to check.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Checks the given class for reloads before ClassIntrospector looks up its cached data.
 */
public class FreemarkerClassIntrospectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
		pool.importPackage("org.zeroturnaround.javarebel");
		// If get is not declared, the NotFoundException propagates out of process.
		clazz.getDeclaredMethod("get").insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
	}

}
