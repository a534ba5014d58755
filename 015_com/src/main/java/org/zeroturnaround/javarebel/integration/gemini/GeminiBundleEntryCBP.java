/*
 * Guards isDirectory(URL) so a null URL returns false before the original body runs. A class
 * without that overload is left unchanged, because NotFoundException is swallowed.
 */
package org.zeroturnaround.javarebel.integration.gemini;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This CBP adds a null check to isDirectory(URL).
 */
public class GeminiBundleEntryCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		try {
			ctClass.getDeclaredMethod("isDirectory",
									  classPool.get(new String[]{URL.class.getName()})).insertBefore(
			"if ($1 == null)" +
			"  return false;");
		}
		catch (NotFoundException e) {
			// isDirectory(URL) may be missing
		}
	}
}
