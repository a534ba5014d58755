/*
 * Answers whether a MethodHandle or VarHandle call names a signature-polymorphic method, using
 * sets of method names gathered once by reflection when this class initializes. Only names are
 * compared, so every overload of such a name counts.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * PolymorphicSignatures is used to check if passed method signature is polymorphic.
 */
class PolymorphicSignatures {

	// MethodHandle support
	private static final Set<String> MHANDLE_SIGNATURES = collectPolymorphicNames("java.lang.invoke.MethodHandle");

	private static final Set<String> VARHANDLE_SIGNATURES = collectPolymorphicNames("java.lang.invoke.VarHandle");

	static boolean isPolymorphicSignature(String owner, String name) {
		return ("java/lang/invoke/MethodHandle".equals(owner) && MHANDLE_SIGNATURES.contains(name)
				|| "java/lang/invoke/VarHandle".equals(owner) && VARHANDLE_SIGNATURES.contains(name));
	}

	@SuppressWarnings("unchecked")
	private static Set<String> collectPolymorphicNames(String clsName) {
		Set<String> signatures = new HashSet<String>();
		try {
			// If the annotation or the scanned class can't be loaded, the exception is swallowed
			// and the set stays empty, so isPolymorphicSignature returns false for that owner.
			Class<? extends Annotation> psClass = (Class<? extends Annotation>) Class.forName("java.lang.invoke.MethodHandle$PolymorphicSignature");
			for (Method m : Class.forName(clsName).getDeclaredMethods()) {
				Annotation anno = m.getAnnotation(psClass);
				if (anno != null) {
					signatures.add(m.getName());
				}
			}
			Logger2.getLogger("Core").info("Number of PolymorphicSignature's in " + clsName + " is " + signatures.size());
		} catch (ClassNotFoundException ignored) {
		}

		return signatures;
	}

}
