/*
 * Turns off a sharing feature in the processed class by replacing the body of whichever known
 * switch method it declares with a constant off value.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SharedCacheDisablingProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
		// Disables sharing through the first of the known methods that the class declares
		try {
			CtMethod method = ctClass.getDeclaredMethod("getSharedClassEnabled");
			// This method returns a String, so it is given the text "false" rather than a boolean.
			method.setBody("return \"false\";");
		} catch (NotFoundException e) {
			try {
				CtMethod method = ctClass.getDeclaredMethod("getSharedFactoryName");
				method.setBody("return null;");
			} catch (NotFoundException e2) {
				// If none of the three methods exists, this NotFoundException propagates out of
				// process.
				CtMethod method = ctClass.getDeclaredMethod("isSharingEnabled");
				method.setBody("return false;");
			}
		}
	}
}
