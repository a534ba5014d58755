/*
 * Selects the bind(SocketAddress, int) method of the processed class and runs SocketBindEditor
 * over the calls inside it.
 */
package com.talnolio.javarebel;

import java.net.SocketAddress;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SocketBindProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
		// These imports must come before instrument, because the editor's replacement source uses
		// the short names IOException and LoggerFactory.
		classPool.importPackage("java.io");
		classPool.importPackage("org.zeroturnaround.javarebel");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
		CtMethod method = ctClass.getDeclaredMethod("bind", classPool.get(new String[]{SocketAddress.class.getName(), int.class.getName()}));
		method.instrument(new SocketBindEditor(this));
	}

}
