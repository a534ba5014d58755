/*
 * Javassist editor applied to one method of a ByteBuddy Lookup-based class injector. It records
 * the name of each class as the method iterates, then routes define calls through
 * BuilderContext.defineAndBind. When that returns null, the original call runs instead. The
 * injected code reads and writes jrClassName and calls jrGetClassName, so both must already exist
 * in the edited class.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ClassInjectorUsingLookupCallEditor extends ExprEditor {

	final CtMethod method;
	final ClassInjectorUsingLookupCBP cbp;

	ClassInjectorUsingLookupCallEditor(ClassInjectorUsingLookupCBP cbp, CtMethod method) {
		this.cbp = cbp;
		this.method = method;
	}

	@Override
	public void edit(MethodCall mc) throws CannotCompileException {
		String mn = mc.getMethodName();

		// A Set as the first parameter means the iterator yields class-name strings. Otherwise it
		// yields Map entries whose key must be converted to a name.
		final boolean genericSet = method.getSignature().startsWith("(Ljava/util/Set;");

		if ("next".equals(mn) && mc.getClassName().contains("Iterator")) {
			mc.replace("$_ = $proceed($$);" +
					"jrClassName = " + (genericSet
							? "(String) $_;"
							: "jrGetClassName(((Map$Entry) $_).getKey());"));
		}
		// For reflective invoke, $2 is the argument array, so the class bytes are its first
		// element. For defineClass, $2 is the byte array itself.
		if ("defineClass".equals(mn) || "invoke".equals(mn)) {
			mc.replace("Class k = ((java.lang.invoke.MethodHandles$Lookup)$1).lookupClass();"
					+ "ClassLoader cl = k.getClassLoader();"
					+ "$_ = BuilderContext.defineAndBind(k.getClassLoader(), jrClassName, (byte[]) $2" + ("invoke".equals(mn) ? "[0]" : "") + ", k.getProtectionDomain());" +
					"if ($_ == null) {  $_ = $proceed($$);}");
		}
	}
}
