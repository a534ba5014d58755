/*
 * Appends a call to the leaf constructors of each processed class that reports the "swagger"
 * package version together with the new object's runtime class.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SwaggerConfigCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// The import lets the inserted statement name VersionStats without its package. It has to
		// happen before insertAfterLeafCtors compiles that statement.
		cp.importPackage((versionStatsClass == null ? (versionStatsClass = classForName("org.zeroturnaround.javarebel.util.VersionStats")) : versionStatsClass).getName());
		CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"swagger\", getClass());");
	}
 static Class versionStatsClass;

 static Class classForName(String name) { try { return Class.forName(name); } catch(ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }}

}
