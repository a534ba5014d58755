/*
 * Patches the OpenEJB Tomcat context config in two independent steps, and each step is skipped
 * without error when its method is not declared. First, processAnnotationsUrl returns at once for
 * a null URL. Second, isIncludedIn also accepts a path that begins with the external form of any
 * URL that getRebelURLs returns for the context's class loader.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class OpenEJBContextConfigCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Filled lazily by classForName on first use, then reused.
	 */
	static Class urlClass;

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Skip processing when the URL is null.
		try {
			// The parameter list must match exactly (URL, WebXml, boolean). A missing type or
			// method raises NotFoundException, which leaves the class unchanged at this step.
			ctClass.getDeclaredMethod("processAnnotationsUrl",
					new CtClass[]{
						cp.get((urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass).getName()),
						cp.get("org.apache.catalina.deploy.WebXml"),
						cp.get("boolean")
					}
			).insertBefore("{" +
					"  if ($1 == null) return;" +
					"}"
			);
		} catch (NotFoundException e) {
 			// ignore
		}
		
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("java.net");
		
		try {
			CtMethod isInlcudedIn = ctClass.getDeclaredMethod("isIncludedIn");
			// The code runs after the original body, where $_ is its result and $1 its first
			// argument, so the override applies only when the original returned false. For
			// example, "file:/app/classes/Foo.class" checked against a URL form
			// "file:/app/classes/" returns true.
			isInlcudedIn.insertAfter("if (!$_ && $1 != null) {" +
					"  String filePath = $1;" +
					"  ClassLoader cl = this.context.getLoader().getClassLoader();" +
					"  URL[] urls = IntegrationFactory.getInstance().getRebelURLs(cl);" +
					"  if (urls != null) {" +
					"    for (int i = 0; i < urls.length; i++) {" +
					"      URL u = urls[i];" +
					"      String rebelPath = u.toExternalForm();" +
					"      if (filePath.startsWith(rebelPath))" +
					"        return true;" +
					"    }" +
					"  }" +
					" }");
		} catch (NotFoundException e) {
			// ignore
		}
	}

	static Class classForName(String name) {
  try {
    return(Class.forName(name));
  }
  catch (ClassNotFoundException e) {
    // Converts the checked exception into an error that keeps the original as its cause.
    throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
  }
}

}
