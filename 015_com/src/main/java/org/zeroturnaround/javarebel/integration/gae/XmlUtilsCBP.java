package org.zeroturnaround.javarebel.integration.gae;

import java.io.InputStream;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.IgnoreDtdEntityResolver;

/**
 * Sets an entity resolver that ignores DTDs on the document builders created in parseXml().
 */
public class XmlUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// The lookup uses the exact (InputStream, String) parameter types, so a class without that
		// overload makes getDeclaredMethod throw and processing fails.
		CtMethod method = ctClass.getDeclaredMethod("parseXml",
				classPool.get(new String[]{InputStream.class.getName(), String.class.getName()}));

		method.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("newDocumentBuilder".equals(m.getMethodName())) {
					// $proceed($$) runs the factory call with its original arguments, then the
					// resolver is set on the returned builder, and $_ stays that builder for the
					// rest of parseXml.
					m.replace("$_ = $proceed($$);" +
							"$_.setEntityResolver(new " + IgnoreDtdEntityResolver.class.getName() + "());"
					);
				}
			}

		});
	}
}
