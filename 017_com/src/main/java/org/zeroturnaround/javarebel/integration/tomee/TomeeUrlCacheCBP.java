/*
 * Edits the no-argument createCacheDir method by visiting each method call in its body. Calls
 * named deleteDir are wrapped in a path test. Matching is by method name only, and all other calls
 * are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Keeps TomEE's UrlCache from deleting cache directories whose path contains "jrebel-temp".
 */
public class TomeeUrlCacheCBP extends JavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// The empty type array selects the no-argument overload. getDeclaredMethod throws
		// NotFoundException if that overload is missing.
		CtMethod createCacheDir = ctClass.getDeclaredMethod("createCacheDir", new CtClass[0]);
		createCacheDir.instrument(
				new ExprEditor() {
					public void edit(MethodCall m) throws CannotCompileException {
						if ("deleteDir".equals(m.getMethodName())) {
							// The first argument must have a getPath method returning a String. A
							// path containing the marker skips the call, so that directory is not
							// deleted.
							m.replace(
									"if (!$1.getPath().contains(\"jrebel-temp\")) {" +
											"  $proceed($$);" +
											"}"
							);
						}
					}
				}
		);
	}
}
