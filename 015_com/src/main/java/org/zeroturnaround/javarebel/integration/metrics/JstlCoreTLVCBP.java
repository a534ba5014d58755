/*
 * Adds taglibs version reporting to the leaf constructors of the processed class, but only when
 * the JSP TagLibraryValidator type resolves. When org.apache.taglibs.standard.Version exists, the
 * version is built from its major and release numbers. Otherwise the package implementation
 * version of the constructed class is reported.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

public class JstlCoreTLVCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		if (classPool.getOrNull("javax.servlet.jsp.tagext.TagLibraryValidator") == null) {
			return;
		}
		classPool.importPackage(TaglibVersionDetector.class.getName());
		classPool.importPackage(VersionStats.class.getName());
		classPool.importPackage("org.apache.taglibs.standard.Version");
		classPool.importPackage("org.zeroturnaround.javarebel.util");
		// Example: major number 1 and release number 2 become "1.2" through TaglibVersionDetector.
		if (JavassistUtil.hasClass(classPool, "org.apache.taglibs.standard.Version")) {
			CBPs.process(classPool, ctClass).insertAfterLeafCtors(
					"new VersionStats(\"taglibs\", " +
					"  new TaglibVersionDetector(" +
					"    Version.getMajorVersionNum()," +
					"    Version.getReleaseVersionNum()" +
					"  )).report();");
		}
		else {
			// No Version class available, fall back to the package implementation version
			CBPs.process(classPool, ctClass).insertAfterLeafCtors(
					"VersionStats.reportPackageImplVersion(\"taglibs\", getClass());");
		}
	}

	/**
	 * The presence of these two classes decides whether code is injected and which snippet is
	 * used. Keying the cache on both keeps a result built under one availability from being reused
	 * under another.
	 */
	@Override
	protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool classPool,
			ClassLoader classLoader) {
		return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnClasses(classPool,
				"javax.servlet.jsp.tagext.TagLibraryValidator", "org.apache.taglibs.standard.Version");
	}

}
