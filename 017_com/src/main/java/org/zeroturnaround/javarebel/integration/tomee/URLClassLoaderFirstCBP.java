/*
 * Adds the synchronized modifier to the class's declared loadClass method, so calls to it on one
 * loader instance run one at a time.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the loadClass method synchronized.
 */
public class URLClassLoaderFirstCBP extends JavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Lookup is by name, so only the one loadClass that Javassist returns is changed. Any
		// other overloads stay as they were.
		CtMethod loadClass = ctClass.getDeclaredMethod("loadClass");
		// OR-ing keeps the existing modifiers. For an instance method, the lock taken is the
		// loader object itself.
		loadClass.setModifiers(Modifier.SYNCHRONIZED | loadClass.getModifiers());
	}
}
