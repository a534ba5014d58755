/*
 * Instruments a class whose getPrimFieldValues, setPrimFieldValues, getObjFieldValues and
 * setObjFieldValues methods read and write the fields of a given object. The constructor that
 * takes ObjectStreamField[] is patched to decide whether the described class is reloadable;
 * through ObjectFieldOffsetEditor2 it then leaves offsets one slot longer than fields. Each of the
 * four methods gets a prologue that detects this length mismatch, stores the target object and
 * sets the __i cursor. An editor then sends accesses of versioned fields through reflection. The
 * array length is the only signal the methods use, so they act only when the constructor step took
 * effect.
 */
package com.talnolio.javarebel;

import java.io.ObjectStreamField;
import java.lang.reflect.Field;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SerializedFieldValuesPatcher extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		instrumentConstructor(cp, ctClass);
		instrumentGetPrimFieldValues(cp, ctClass);
		instrumentSetPrimFieldValues(cp, ctClass);
		instrumentGetObjFieldValues(cp, ctClass);
		instrumentSetObjFieldValues(cp, ctClass);
	}

	private void instrumentConstructor(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		CtConstructor init = ctClass.getDeclaredConstructor(cp.get(new String[] { ObjectStreamField[].class.getName() }));
		// __isProxyClass is a local of the constructor, visible to the code that
		// ObjectFieldOffsetEditor2 inserts afterwards.
		init.addLocalVariable("__isProxyClass", CtClass.booleanType);
		// Only the first entry with a non-null Field decides: its declaring class is passed to the
		// reloader, and the loop stops. A null array, or one with no Field, leaves the flag false.
		init.insertBefore("{" +
				"  __isProxyClass = false;" +
				"  if ($1 != null) {" +
				"    for (int i = 0; i < $1.length; i++) {" +
				"      " + Field.class.getName() + " f = $1[i].getField();" +
				"      if (f != null) {" +
				"        __isProxyClass = " + ReloaderFactory.class.getName() + "#getInstance().isReloadableClass(f.getDeclaringClass());" +
				"        break;" +
				"      }" +
				"    }" +
				"  }" +
				"}");
		// The editor also walks the prologue, which neither calls objectFieldOffset nor writes
		// offsets, so the prologue passes through unchanged.
		init.instrument(new ObjectFieldOffsetEditor2(this));
	}

	private void instrumentGetPrimFieldValues(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		CtMethod m = ctClass.getDeclaredMethod("getPrimFieldValues");
		// These three locals are shared with PrimitiveGetterEditor: the reloadable flag, the
		// object being read and the field cursor.
		m.addLocalVariable("__isReloadableClass", CtClass.booleanType);
		m.addLocalVariable("__obj", cp.get(Object.class.getName()));
		m.addLocalVariable("__i", CtClass.intType);
		// The flag is true only when $1 is non-null and offsets is longer than fields, which
		// happens only when the constructor took the proxy branch. Trace logging runs only for
		// reloadable objects.
		m.insertBefore("{" +
				"  __isReloadableClass = $1 != null && fields.length < offsets.length;" +
				"  __obj = $1;" +
				"  __i = -1;" +
				"  if (__isReloadableClass) {" +
				"    " + Logger.class.getName() + " log = " + LoggerFactory.class.getName() + "#getInstance();" +
				"    if (log.isTraceEnabled())" +
				"      log.trace(\"Serialization: Getting primitive field values of '\" + " + RebelJarUtil.class.getName() + "#identityToString(__obj) + \"'\");" +
				"  }" +
				"}");
		// The editor walks the whole body, including the prologue, which uses none of the names it
		// rewrites.
		m.instrument(new PrimitiveGetterEditor(this));
	}

	private void instrumentSetPrimFieldValues(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		CtMethod m = ctClass.getDeclaredMethod("setPrimFieldValues");
		m.addLocalVariable("__isReloadableClass", CtClass.booleanType);
		m.addLocalVariable("__obj", cp.get(Object.class.getName()));
		m.addLocalVariable("__i", CtClass.intType);
		// This is the same prologue as for primitive reads, with the cursor again starting at -1.
		m.insertBefore("{" +
				"  __isReloadableClass = $1 != null && fields.length < offsets.length;" +
				"  __obj = $1;" +
				"  __i = -1;" +
				"  if (__isReloadableClass) {" +
				"    " + Logger.class.getName() + " log = " + LoggerFactory.class.getName() + "#getInstance();" +
				"    if (log.isTraceEnabled())" +
				"      log.trace(\"Serialization: Setting primitive field values of '\" + " + RebelJarUtil.class.getName() + "#identityToString(__obj) + \"'\");" +
				"  }" +
				"}");
		m.instrument(new PrimitiveSetterEditor(this));
	}

	private void instrumentGetObjFieldValues(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		CtMethod m = ctClass.getDeclaredMethod("getObjFieldValues");
		m.addLocalVariable("__isReloadableClass", CtClass.booleanType);
		m.addLocalVariable("__obj", cp.get(Object.class.getName()));
		m.addLocalVariable("__i", CtClass.intType);
		// __i starts at numPrimFields - 1 because object entries follow the primitive ones in
		// fields; with 2 primitive fields, the first cursor read yields index 2.
		m.insertBefore("{" +
				"  __isReloadableClass = $1 != null && fields.length < offsets.length;" +
				"  __obj = $1;" +
				"  __i = numPrimFields - 1;" +
				"  if (__isReloadableClass) {" +
				"    " + Logger.class.getName() + " log = " + LoggerFactory.class.getName() + "#getInstance();" +
				"    if (log.isTraceEnabled())" +
				"      log.trace(\"Serialization: Getting object field values of '\" + " + RebelJarUtil.class.getName() + "#identityToString(__obj) + \"'\");" +
				"  }" +
				"}");
		m.instrument(new ObjectGetterEditor(this));
	}

	private void instrumentSetObjFieldValues(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		CtMethod m = ctClass.getDeclaredMethod("setObjFieldValues");
		m.addLocalVariable("__isReloadableClass", CtClass.booleanType);
		m.addLocalVariable("__obj", cp.get(Object.class.getName()));
		m.addLocalVariable("__i", CtClass.intType);
		// This prologue matches the object-read one; only the editor differs.
		m.insertBefore("{" +
				"  __isReloadableClass = $1 != null && fields.length < offsets.length;" +
				"  __obj = $1;" +
				"  __i = numPrimFields - 1;" +
				"  if (__isReloadableClass) {" +
				"    " + Logger.class.getName() + " log = " + LoggerFactory.class.getName() + "#getInstance();" +
				"    if (log.isTraceEnabled())" +
				"      log.trace(\"Serialization: Setting object field values of '\" + " + RebelJarUtil.class.getName() + "#identityToString(__obj) + \"'\");" +
				"  }" +
				"}");
		m.instrument(new ReflectiveSetEditor(this));
	}

}
