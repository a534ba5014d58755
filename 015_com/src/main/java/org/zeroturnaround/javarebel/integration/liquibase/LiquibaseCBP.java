/*
 * Appends a call to LiquibaseVersionDetector.detectVersion(getClass()) to the leaf constructors of
 * the processed class, so constructing it reports the version.
 */
package org.zeroturnaround.javarebel.integration.liquibase;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LiquibaseCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Given a class name, importPackage imports that single class, so the snippet can use its
		// short name.
		classPool.importPackage(LiquibaseVersionDetector.class.getName());
		CBPs.process(classPool, ctClass).insertAfterLeafCtors("{" +
				"  LiquibaseVersionDetector.detectVersion(getClass());" +
				"}");
	}

}
