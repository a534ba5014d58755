/*
 * Makes the leaf constructors of each processed class call VersionStats.reportPackageImplVersion
 * with "swagger" and the runtime class of the object being built.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SwaggerCBP extends JavassistClassBytecodeProcessor{

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage((versionStatsClass == null ? (versionStatsClass = classForName("org.zeroturnaround.javarebel.util.VersionStats")) : versionStatsClass).getName());
		// getClass() is evaluated per instance, so a subclass constructed through these
		// constructors reports its own class rather than the processed one.
		CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"swagger\", getClass());");
	}
  static Class versionStatsClass;

  static Class classForName(String name) { try { return Class.forName(name); } catch(ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }}

}
