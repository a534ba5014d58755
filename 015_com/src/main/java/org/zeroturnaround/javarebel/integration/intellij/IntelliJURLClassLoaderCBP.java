/*
 * Makes the URL class loader a ClassResourceSource, registered with the integration as its own
 * source, and patches its lookups so that reloadable classes and replaced resources win. Class
 * lookups in findClass, _findClass and loadClassInsideSelf try findReloadableClass first.
 * findResource and findResources answer replaced names from the integration, and
 * getResourceAsStream goes through the patched findResource. The added ClassResourceSource methods
 * read through those same patched methods and through the JrClassPath interface that the class
 * path patch supplies.
 */
package org.zeroturnaround.javarebel.integration.intellij;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Registers the IntelliJ URL class loader as its own class resource source and routes
 * class and resource lookups through the integration first.
 */
public class IntelliJURLClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(final ClassPool cp, ClassLoader original, final CtClass ct) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage(URL.class.getName());
		cp.importPackage(JrClassPath.class.getName());
		ct.addInterface(cp.get(ClassResourceSource.class.getName()));

		// Registration is inserted after the leaf constructors and passes the loader both as the
		// loader and as its resource source.
		CBPs.process(cp, ct)
				.insertAfterLeafCtors("IntegrationFactory.getInstance().registerClassLoader($0, $0);");

		// Return the reloadable class if there is one before the normal lookup.
		String findClassHook =
				"{" +
				"    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
				"    if (result != null) {" +
				"      return result;" +
				"    }" +
				"}";
		ct.getDeclaredMethod("findClass").insertBefore(findClassHook);

		if (JavassistUtil.hasDeclaredMethod(ct, "_findClass")) {
			// Some versions do the lookup in `_findClass`
			ct.getDeclaredMethod("_findClass").insertBefore(findClassHook);
		}

		// Calls to ClassPath.findClass inside loadClassInsideSelf try the reloadable class first
		if (JavassistUtil.hasDeclaredMethod(ct, "loadClassInsideSelf")) {
			ct.getDeclaredMethod("loadClassInsideSelf").instrument(new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					if ("com.intellij.util.lang.ClassPath".equals(m.getClassName()) && "findClass".equals(m.getMethodName())) {
						m.replace(
								"{" +
										"  $_ = IntegrationFactory.getInstance().findReloadableClass(this, $1);" +
										"  if ($_ == null) {" +
										"    $_ = $proceed($$);" +
										"  }" +
										"}"
						);
					}
				}
			});
		}

		ct.getDeclaredMethod("findResource")
				.insertBefore(
						"Integration integration = IntegrationFactory.getInstance();" +
								"if (integration.isResourceReplaced($0, $1)) {" +
								"  return integration.findResource($0, $1);" +
								"}"
				);
		ct.getDeclaredMethod("findResources")
				.insertBefore(
						"Integration integration = IntegrationFactory.getInstance();" +
								"if (integration.isResourceReplaced($0, $1)) {" +
								"  return integration.findResources($0, $1);" +
								"}"
				);

		// Before each findResourceImpl call, findResource is asked for the same name. Because
		// findResource is patched above, any URL it returns, replaced or not, is opened as a
		// stream and returned, and the original call is skipped.
		ct.getDeclaredMethod("getResourceAsStream").instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("findResourceImpl".equals(m.getMethodName())) {
					m.replace(
							"URL u = findResource($1);" +
									"if (u != null)" +
									"  return ResourceUtil.asInputStream(u);" +
									"$_ = $proceed($$);"
					);
				}
			}
		});

		// The cast needs getClassPath() to return an object that implements JrClassPath. A class
		// name such as "a.b.C" becomes "a/b/C.class", and null is returned when nothing is found.
		ct.addMethod(CtMethod.make(
				"public Resource getClassResource(String className) {" +
						"  JrClassPath jrClassPath = (JrClassPath) getClassPath();" +
						" " +
						"  URL src = jrClassPath.jrGetClassResourceURL(className.replace('.', '/') + \".class\");" +
						"  if (src == null) {" +
						"    return null;" +
						"  }" +
						"  return ResourceUtil.asResource(src);" +
						"}",
				ct));

		// Both resource methods wrap the patched findResource and findResources, so replaced
		// resources are reported here too.
		ct.addMethod(CtMethod.make(
				"public Resource getLocalResource(String name) {" +
						"  return ResourceUtil.asResource(findResource(name));" +
						"}",
				ct));

		ct.addMethod(CtMethod.make(
				"public Resource[] getLocalResources(String name) {" +
						"  return ResourceUtil.asResources(findResources(name));" +
						"}",
				ct));
	}

}
