/*
 * Prepends a guard to two tracing methods of the processed class; if either is missing,
 * getDeclaredMethod throws NotFoundException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * <p>Skips error and throwable tracing while the corresponding trace tokens are {@code null}.</p>
 */
public class ErrorTraceProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass)
			throws Exception {
		CtMethod method = ctClass.getDeclaredMethod("traceError");
		// A bare return compiles only in a void method, and errorThrownToken must resolve as a
		// field of the processed class.
		method.insertBefore("if (errorThrownToken == null)  return;");
		method = ctClass.getDeclaredMethod("traceThrowable");
		method.insertBefore("if (exceptionThrownToken == null)  return;");
	}

}
