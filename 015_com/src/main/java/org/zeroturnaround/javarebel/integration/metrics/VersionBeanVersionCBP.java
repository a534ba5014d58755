/*
 * Adds richfaces version reporting to the leaf constructors, choosing the source by what the
 * processed class declares. A getMajor method takes precedence; otherwise an implementationVersion
 * field is used. If the class declares neither, it is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class VersionBeanVersionCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		classPool.importPackage("org.zeroturnaround.javarebel.util");
		// This branch is chosen by the presence of getMajor alone, and the injected snippet also
		// calls getMinor.
		if (JavassistUtil.hasDeclaredMethod(ctClass, "getMajor")) {
			CBPs.process(classPool, ctClass).insertAfterLeafCtors(
					"new VersionStats(\"richfaces\", new ConstantFrameworkVersion(getMajor(), getMinor())).report();");
		}
		else if (JavassistUtil.hasDeclaredField(ctClass, "implementationVersion")) {
			// The field value is wrapped so that only its major and minor parts are reported.
			CBPs.process(classPool, ctClass).insertAfterLeafCtors(
					"new VersionStats(\"richfaces\", new MajorMinorOnlyFrameworkVersion(new ConstantFrameworkVersion(implementationVersion))).report();");
		}
	}

}
