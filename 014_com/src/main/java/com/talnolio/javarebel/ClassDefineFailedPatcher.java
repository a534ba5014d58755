/*
 * Patches a loader class so its classDefineFailed method returns at once when ModuleRegistry
 * accepts the failed definition.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Skips classDefineFailed when the module registry accepts the failure.
 */
public class ClassDefineFailedPatcher extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		try {
			CtMethod classLoaderInit = ctClass.getDeclaredMethod("classDefineFailed");
			// The check gets the first two arguments and the class loader of the third; a class
			// without classDefineFailed is left unchanged.
			classLoaderInit.insertBefore(
					"if (" + ModuleRegistry.class.getName() + ".isCheckClassDefinedFailedOK($1, $2, $3.getClassLoader()))" +
							"  return;"
			);
		} catch (NotFoundException ignored) {
		}
	}
}
