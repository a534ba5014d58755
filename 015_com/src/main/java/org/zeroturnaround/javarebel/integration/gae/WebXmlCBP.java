package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This class disables validation of the web.xml file by making validate() return immediately.
 **/
public class WebXmlCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// The whole body is replaced, so validate() never checks or throws. A missing validate()
		// makes process throw NotFoundException.
		ctClass.getDeclaredMethod("validate").setBody("return;");
	}
}
