/*
 * Instruments the getContextWebXmlSource method of the processed class with
 * TransparentResourceExprEditor. The class is left unchanged when the class pool cannot resolve
 * LiferayPortlet, or when the class declares no such method.
 */
package org.zeroturnaround.javarebel.integration.liferay;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.TransparentResourceExprEditor;

public class LiferayContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Only applies when Liferay portlet classes are available
		if (classPool.getOrNull("com.liferay.portal.kernel.portlet.LiferayPortlet") == null) {
			return;
		}
		// Lets Javassist resolve types of that package by simple name when it compiles source text
		// during the instrumentation below.
		classPool.importPackage("org.zeroturnaround.javarebel");
		CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, "getContextWebXmlSource");
		// The JavassistUtil lookup returns null for an absent method.
		if (method != null) {
			method.instrument(new TransparentResourceExprEditor());
		}
	}

}
