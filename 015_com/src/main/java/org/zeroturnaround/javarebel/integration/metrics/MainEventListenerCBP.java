/*
 * Appends code to the leaf constructors of the processed class that reports the icefaces version.
 * IceFacesVersionDetection reads it from the manifest, and it is cut to major and minor.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MainEventListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// The snippet uses util types and IceFacesVersionDetection unqualified, so both imports
		// are needed.
		classPool.importPackage("org.zeroturnaround.javarebel.util");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.metrics");
		CBPs.process(classPool, ctClass).insertAfterLeafCtors(
				"new VersionStats(\"icefaces\", " +
				"    new MajorMinorOnlyFrameworkVersion(new IceFacesVersionDetection(getClass()))).report();");
	}

}
