/*
 * Rewrites, through a Javassist ExprEditor, the call sites inside Java15AnnotationFinder's
 * getAnnotations(Member); a class without that method is left unchanged.
 */
package com.talnolio.javarebel.aspectj.cbp;

import java.lang.reflect.Member;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds a null check on the receiver of the getAnnotations calls made inside
 * getAnnotations(Member), leaving the result null when the receiver is null.
 *
 */
public class Java15AnnotationFinderCBP extends JavassistClassBytecodeProcessor {

	@Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		try {
			// The parameter type is resolved from the class pool by name; if the type or the
			// method is missing, NotFoundException is swallowed below.
			CtMethod m = ctClass.getDeclaredMethod("getAnnotations", cp.get(new String[] { Member.class.getName() }));
			m.instrument(new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					if ("getAnnotations".equals(m.getMethodName())) {
						// $0 is the call's receiver; when it is null the call is skipped and $_
						// keeps its default, null for an object result.
						m.replace("{  if ($0 != null)" +
								  "    $_ = $proceed($$);" +
								  "}");
					}
				}
			});
		} catch (NotFoundException nfe) {
			//ignore
		}
	}

}
