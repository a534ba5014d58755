/*
 * Patches a class that computes serial version UIDs and has a lookup(Class) cache, so that UIDs
 * can come from ReflectionHelper3 and cached entries can be dropped on demand. process applies
 * three independent insertions. Each insertion skips quietly when the method, field or class it
 * targets is absent, except that a missing lookup(Class) throws once some cleanup code has been
 * built.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ObjectStreamClassPatcher extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		insertSuidComputation(ctClass);
		instrumentInitSuid(ctClass);
		insertCacheCleanup(cp, ctClass);
	}

	private void insertSuidComputation(CtClass ctClass) throws CannotCompileException {
		// Try computeDefaultSUID first, fall back to _computeSerialVersionUID otherwise
		CtMethod method = null;
		try {
			method = ctClass.getDeclaredMethod("computeDefaultSUID");
		} catch (NotFoundException e) {
			// Ignore
		}
		// Only one method is patched. The second name is tried only when the first is missing, and
		// if neither exists nothing is inserted.
		if (method == null) {
			try {
				method = ctClass.getDeclaredMethod("_computeSerialVersionUID");
			} catch (NotFoundException e) {
				// Ignore
			}
		}
		if (method != null) {
			// A non-null synthetic value is returned before the original computation runs; a null
			// result falls through to it.
			method.insertBefore("{" +
					"  Long l = " + ReflectionHelper3.class.getName() + "#getSyntheticSerialVersionUID($1);" +
					"  if (l != null) {" +
					"    return l.longValue();" +
					"  }" +
					"}");
		}
	}

	private void instrumentInitSuid(CtClass ctClass) throws CannotCompileException {
		try {
			CtMethod method = ctClass.getDeclaredMethod("initSuid");
			// Calls to _computeSerialVersionUID inside initSuid are rewritten by SuidCallEditor; a
			// class without initSuid is left as is.
			method.instrument(new SuidCallEditor(this));
		} catch (NotFoundException e) {
			// Ignore
		}
	}

	private void insertCacheCleanup(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
		// cacheCode collects Java source statements, one for each cache that exists here. Each
		// statement is appended only after its class, method or field was found, so the generated
		// block never names a missing member.
		String cacheCode = "";
		if (cp.getOrNull(ctClass.getName() + "$Caches") != null) {
			// The '#' form is Javassist syntax for a static member. The key is built around $1
			// with a null queue and removed from localDescs.
			cacheCode = cacheCode + ctClass.getName() + "$Caches#localDescs.remove(new " + ctClass.getName() + "$WeakClassKey((Class)$1, null));";
		}
		// JRockit
		CtClass vmAccessClass = cp.getOrNull("jrockit.vm.Access");
		if (vmAccessClass != null) {
			// Each probe throws when the method is absent, and that only leaves its statement out.
			try {
				vmAccessClass.getDeclaredMethod("setClassObjectStreamClassRef");
				cacheCode = cacheCode + "jrockit.vm.Access#setClassObjectStreamClassRef((Class)$1, null);";
			} catch (Exception e) {
				// Ignore
			}
			CtClass vmAccessLangClass = cp.getOrNull("jrockit.vm.Access$Lang");
			if (vmAccessLangClass != null) {
				try {
					vmAccessLangClass.getDeclaredMethod("classSetObjectStreamClass");
					cacheCode = cacheCode + "jrockit.vm.Access#lang().classSetObjectStreamClass((Class)$1, null);";
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		try {
			ctClass.getDeclaredField("localDescs");
			cacheCode = cacheCode + ctClass.getName() + ".localDescs.remove($1);";
		} catch (Exception e) {
			// Ignore
		}
		// An empty cacheCode means no cache was found, and lookup is not changed.
		if (cacheCode.length() > 0) {
			CtMethod method = ctClass.getDeclaredMethod("lookup", cp.get(new String[] { Class.class.getName() }));
			// While isClearObjectStreamClass() is true, lookup clears the entries for $1 and
			// returns null instead of a result.
			method.insertBefore("if (" + ReflectionHelper3.class.getName() + "#isClearObjectStreamClass()) {" +
					"  " + cacheCode +
					"  return null;" +
					"}");
		}
	}

}
