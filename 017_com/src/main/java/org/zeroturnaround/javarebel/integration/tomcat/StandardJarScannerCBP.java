/*
 * Rewrites the scan method so the resources it looks up and the URL list it reads pass through
 * JRebel. A local set is created at method entry. Redirected getResource calls for library paths
 * add URLs to the set, and getURLs results are filtered against it. Filtering removes only URLs
 * recorded by getResource calls that ran earlier in the same scan call.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import java.util.HashSet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the scan use JRebel's transparent resource for /WEB-INF/classes and leaves out
 * JARs in /WEB-INF/lib whose URLs JRebel remaps.
 */
public class StandardJarScannerCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("java.net");
		cp.importPackage("java.util");

		// The lookup is by name only, so just the one scan method Javassist returns is changed.
		CtMethod scanMethod = ctClass.getDeclaredMethod("scan");
		scanMethod.addLocalVariable("__remappedUrls", cp.get(HashSet.class.getName()));
		// The set is assigned before the original body runs, so the replaced calls never see it
		// unset.
		scanMethod.insertBefore("__remappedUrls = new HashSet();");
		scanMethod.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("getResource")) {
					// The path argument is $1 and the call's result is $_. The code casts a field
					// named context to RebelServletContext. For "/WEB-INF/lib/a.jar", the original
					// URL is still returned, and a non-null transparent URL that differs from it
					// is added to the set.
					m.replace("{" +
						"  if (\"/WEB-INF/classes\".equals($1))" +
						"    $_ = ServletIntegrationFactory.getInstance().getTransparentResource((RebelServletContext) context, $1);" +
						"  else if ($1 != null && $1.startsWith(\"/WEB-INF/lib\")) {" +
						"    $_ = $proceed($$);" +
						"    URL u = ServletIntegrationFactory.getInstance().getTransparentResource((RebelServletContext) context, $1);" +
						"    if (u != null && !u.equals($_))" +
						"      __remappedUrls.add(u);" +
						"  }" +
						"  else" +
						"    $_ = $proceed($$);" +
						"}");
				} else if (m.getMethodName().equals("getURLs")) {
					// Matches any getURLs call inside scan, whatever the receiver. For example,
					// URLs [a, b] with recorded set {b} give [a].
					m.replace(
						"URL[] urls = $proceed($$);" +
							"List result = new ArrayList();" +
							"for (int i = 0; i < urls.length; i++) {" +
							"  URL u = urls[i];" +
							"  if (!__remappedUrls.contains(u))" +
							"    result.add(u);" +
							"}" +
							"$_ = (URL[]) result.toArray(new URL[0]);");
				}
			}
		});
	}

}
