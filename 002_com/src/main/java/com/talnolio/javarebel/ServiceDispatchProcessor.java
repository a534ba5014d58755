/*
 * Brackets each dispatch call of the processed class with request events from
 * ServiceRequestIntegrationFactory, one before the body and one after it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServiceDispatchProcessor extends CacheAwareJavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
		classPool.importPackage("org.zeroturnaround.javarebel.service");

		CtMethod dispatch = ctClass.getDeclaredMethod("dispatch");
		dispatch.insertBefore("ServiceRequestIntegrationFactory.getInstance().fireBeforeRequest();");
		// The true flag makes this a finally block, so the finishing event fires even when
		// dispatch throws.
		dispatch.insertAfter("ServiceRequestIntegrationFactory.getInstance().fireRequestFinally();", true);
	}
}
