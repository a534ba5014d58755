/*
 * When log monitoring is on, makes write(String) of the processed class pass each string to
 * LogMonitorHelper.monitorLogMethod, only for the System.out and System.err instances.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.LogMonitorHelper;

public class LogWriteMonitorProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass)
			throws Exception {
		CtMethod method = ctClass.getDeclaredMethod("write", classPool.get(new String[]{String.class.getName()}));
		if (LogMonitorHelper.shouldMonitorLogMethod()) {
			// $0 is the receiver and $1 the string, so other instances write unmonitored.
			String instrumentation = "if (System.out == $0 || System.err == $0) " +
									LogMonitorHelper.class.getName() +
									".monitorLogMethod($1);";
			method.insertBefore(instrumentation);
		}
	}

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader loader) {
		// Keys the cache on the same flag, so bytecode patched with monitoring on is not reused
		// when it is off.
		return CachingPolicy.keyOnFlags(LogMonitorHelper.shouldMonitorLogMethod());
	}
}
