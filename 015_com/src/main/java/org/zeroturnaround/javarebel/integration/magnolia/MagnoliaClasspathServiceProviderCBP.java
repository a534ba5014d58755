/*
 * Rewrites the get method of the processed class so that each getBooleanProperty call inside it
 * evaluates to true. The class must declare get, or getDeclaredMethod throws.
 */
package org.zeroturnaround.javarebel.integration.magnolia;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MagnoliaClasspathServiceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		CtMethod getMethod = ctClass.getDeclaredMethod("get");
		getMethod.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("getBooleanProperty".equals(m.getMethodName())) {
					// Because the replacement never calls $proceed, the property is not read at
					// all, whatever its configured value is.
					m.replace("$_ = true;");
				}
			}
		});
	}
}
