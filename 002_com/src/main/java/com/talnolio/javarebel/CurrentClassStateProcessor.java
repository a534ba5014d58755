/*
 * Patches each constructor that calls super and takes a Class first, replacing that argument on
 * entry with VersionFacade.getCurrentClass(argument).
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.VersionFacade;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CurrentClassStateProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws Exception {
		for (CtConstructor ctor : clazz.getDeclaredConstructors()) {
			if (ctor.callsSuper()) {
				CtClass params[] = ctor.getParameterTypes();
				// Only the first parameter is checked: (Class, boolean) is patched, (String,
				// Class) is not, and a no-argument constructor is skipped by the length test.
				if (params.length > 0 && Class.class.getName().equals(params[0].getName())) {
					ctor.insertBefore("$1 = " + VersionFacade.class.getName() + ".getCurrentClass($1);");
				}
			}
		}
	}

}
