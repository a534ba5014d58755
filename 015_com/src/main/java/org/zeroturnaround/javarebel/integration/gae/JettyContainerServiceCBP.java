/*
 * Rewrites initContext so that while it runs, a RebelServletContext being stored into the
 * "context" field is published on the current thread through ServletContextHelper, and the
 * thread-local is cleared when the method exits. When rebel.enable_test_hacks is set,
 * startContainer is also rewritten so addConnector receives a socket connector built from the
 * instance's address and port. The same flag keys the caching policy, so bytecode cached in one
 * mode is not reused in the other.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JettyContainerServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * Read once when the class loads, so the rewrite and the caching key always see the same
	 * value.
	 */
	private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		CtMethod method = ctClass.getDeclaredMethod("initContext");

		method.instrument(new ExprEditor()  {
			public void edit(FieldAccess fa) throws CannotCompileException {
				// Only writes to the field named context are rewritten, and $1 is the value being
				// stored.
				if ("context".equals(fa.getFieldName()) && fa.isWriter()) {
					fa.replace("{" +
							"  if ($1.getServletContext() instanceof " + RebelServletContext.class.getName() + ") {" +
							"  " + ServletContextHelper.class.getName() + ".set(" + "(" + RebelServletContext.class.getName() + ")" + " $1.getServletContext());" +
							"  }" +
							"  $proceed($1);" +
							"}"
					);
				}
			}
		} );

		// Passing true makes the clearing also run when initContext throws, so a context is not
		// left on the thread.
		method.insertAfter(ServletContextHelper.class.getName() + ".set(null);", true);

		if (TEST_MODE) {
			replaceConnector(classPool, ctClass);
		}
	}



	private void replaceConnector(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
		CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, "startContainer");

		// A class without startContainer is left as is and the test rewrite is skipped.
		if (method == null) {
			return;
		}

		method.instrument(new ExprEditor()  {
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("addConnector")) {
					// Each addConnector call gets the new connector in place of its original
					// argument.
					m.replace("org.mortbay.jetty.AbstractConnector sc = new org.mortbay.jetty.bio.SocketConnector();" +
							"sc.setHost(this.address);" +
							"sc.setPort(this.port);" +
							"sc.setSoLingerTime(0);" +
							"$_ = $proceed(sc);");
				}
			}
		} );

	}

	protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader classLoader) {
		return CachingPolicy.keyOnFlags(TEST_MODE);
	}

}
