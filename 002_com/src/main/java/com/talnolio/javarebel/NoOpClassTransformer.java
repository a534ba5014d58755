/*
 * Class file transformer that leaves every class unchanged, since returning null means no
 * transformation was made. SpringLoadedDisabler puts it in place of Spring Loaded's transformer.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

class NoOpClassTransformer implements ClassFileTransformer {

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		return null;
	}

}
