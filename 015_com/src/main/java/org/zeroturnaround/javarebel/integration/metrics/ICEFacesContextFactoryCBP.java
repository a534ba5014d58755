/*
 * Appends code to the leaf constructors of the processed class that reports an icefaces version.
 * The version is found through Maven metadata for org.icefaces:icefaces and cut to major and
 * minor.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ICEFacesContextFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Lets the injected snippet name its types without package prefixes.
		classPool.importPackage("org.zeroturnaround.javarebel.util");
		CBPs.process(classPool, ctClass).insertAfterLeafCtors(
				"new VersionStats(\"icefaces\", " +
				" new MajorMinorOnlyFrameworkVersion(" +
				"    new MavenVersionDetector(getClass(), \"org.icefaces\", \"icefaces\")" +
				"  )).report();");
	}

}
