/*
 * Hands every class to ClassTransformer3 and returns the rewritten bytes, timing each call;
 * ignored names and excluded loaders are skipped.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class SimpleTransformer implements ClassFileTransformer {

	@Override
	public byte[] transform(ClassLoader classLoader, String className, Class<?> clazz, ProtectionDomain pd, byte[] classBytes) throws IllegalClassFormatException
	{
		// The monitor entered here is exited in finally, on every return path and on failure.
		MonitorUtil.enter("SimpleTransformer");
		PerfTimer pt = PerfTimer.createStopWatch("transform");
		try {
			if (StringUtils.isIgnored(className) || LoaderExclusions.isExcluded(classLoader)) {
				return classBytes;
			}
			if(ClassTracer.isEnabled()) {
				ClassTracer.trace(className);
			}
			return new ClassTransformer3(classLoader, className, classBytes).transform();
		} catch (Throwable t) {

			LoggerFactory.getInstance().errorEcho("Failed to transform class " + className, t);

			// The error is logged and then rethrown unchecked, since transform may only declare
			// IllegalClassFormatException.
			throw new RuntimeException(t);
		} finally {
			if (pt != null) pt.stop();
			MonitorUtil.exit("SimpleTransformer");
		}
	}

}
