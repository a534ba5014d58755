/*
 * Prepends a short-circuit to every checkPermission overload. When the devAppServer field holds a
 * JrDevAppServerImpl whose helper grants the permission, the method returns at once; otherwise the
 * original check runs.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GaeCustomSecurityManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
		pool.importPackage(GAEHelper.class.getName());
		pool.importPackage(JrDevAppServerImpl.class.getName());
		
		// The injected code passes $1 to GAEHelper.checkPermission, so each overload's first
		// parameter must be a Permission.
		CtMethod methods[] = clazz.getDeclaredMethods("checkPermission");
		for (int i = 0; i < methods.length; i++) {
			methods[i].insertBefore(
			    "{"
        + "  if (devAppServer instanceof JrDevAppServerImpl &&"
        + "    ((JrDevAppServerImpl) devAppServer).jrGetHelper().checkPermission($1))"
        + "    return;"
        + "}");
		}
	}

}
