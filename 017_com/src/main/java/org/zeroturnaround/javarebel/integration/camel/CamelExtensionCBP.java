/*
 * Patches registerManagedCamelContext to return at once, doing nothing, while MonitorUtil reports
 * the "weld-beforeRequest" monitor as active; otherwise the original body runs.
 */
package org.zeroturnaround.javarebel.integration.camel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CamelExtensionCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
		// The import lets the inserted source use the short name MonitorUtil.
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		// Skip registration while the weld-beforeRequest monitor is active
		CtMethod m = cc.getDeclaredMethod("registerManagedCamelContext");
		m.insertBefore("if (MonitorUtil.isActive(\"weld-beforeRequest\"))" + "  return;");
	}
}
