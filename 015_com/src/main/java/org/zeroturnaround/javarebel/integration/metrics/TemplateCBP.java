/*
 * Appends code to the leaf constructors of the processed class that reports the freemarker
 * version. The version is the package implementation version of the object's runtime class.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TemplateCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Lets the snippet name VersionStats without its package.
		classPool.importPackage("org.zeroturnaround.javarebel.util");
		CBPs.process(classPool, ctClass).insertAfterLeafCtors(
				"VersionStats.reportPackageImplVersion(\"freemarker\", getClass());");
	}

}
