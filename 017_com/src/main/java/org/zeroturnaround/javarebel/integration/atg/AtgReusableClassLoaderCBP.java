/*
 * Rewrites a class loader's bytecode so that it implements ClassResourceSource and asks the
 * integration layer before its own logic. Constructors register the instance, findClass tries
 * already-loaded and then reloadable classes, and three resource methods serve replaced resources
 * first. A copy of the unpatched findResource, named _findResource and with its getParent() calls
 * turned into null, backs getLocalResource. The copy is taken before findResource gets its
 * inserted prefix, so _findResource keeps only the original body.
 */
package org.zeroturnaround.javarebel.integration.atg;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AtgReusableClassLoaderCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Filled by classForName on first use and reused on later calls.
	 */
	static Class class$org$zeroturnaround$javarebel$ClassResourceSource;

	static Class class$java$lang$String;

	public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
		// These imports let the inserted source below use short names such as IntegrationFactory,
		// Integration, URL, Resource and ResourceUtil.
		cp.importPackage("java.net");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		CtClass classResourceSourceClass = cp.get((class$org$zeroturnaround$javarebel$ClassResourceSource == null ? (class$org$zeroturnaround$javarebel$ClassResourceSource = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : class$org$zeroturnaround$javarebel$ClassResourceSource).getName());
		cc.addInterface(classResourceSourceClass);

		// add initialization call to constructor(s)
		CtConstructor[] constructors = cc.getDeclaredConstructors();

		for (int i = 0; i < constructors.length; i++) {
			// Only constructors that call super, not this(...), are patched, so a chain of
			// constructors registers the instance once; $0 is the new loader, passed both as
			// loader and as resource source.
			if (constructors[i].callsSuper()) {
				constructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
			}
		}

		// add IntegrationFactory call to "findClass(String, boolean)"
		// method
		CtMethod m = cc.getDeclaredMethod("findClass", cp.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = classForName("java.lang.String")) : class$java$lang$String).getName(), boolean.class.getName() }));
		// $1 is the class name; an already loaded class is returned first, then a reloadable one,
		// and only when both are null does the original body run.
		m.insertBefore("{  Class result = findLoadedClass($1);  if (result != null)    return result;  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);  if (result != null)    return result;}");

		// Keep a copy of the original findResource(String) as _findResource(String),
		// then let findResource consult the integration first for replaced resources.
		m = cc.getDeclaredMethod("findResource", cp.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = classForName("java.lang.String")) : class$java$lang$String).getName() }));

		CtMethod _m = CtNewMethod.copy(m, "_findResource", cc, null);
		// For a replaced resource the integration's URL wins, otherwise the parent's getResource
		// or null, and the original body is skipped; other names run the original body.
		m.insertBefore("Integration integration = IntegrationFactory.getInstance();" + "if (integration.isResourceReplaced($0, $1)) {" + "  URL u = integration.findResource($0, $1);" + "  if (u != null)" + "    return u;" + "  if (getParent() != null)" + "    return getParent().getResource(pName);" + "  return null;" + "}");

		// the copy must not delegate to the parent class loader,
		// so its getParent() calls are replaced with null
		_m.instrument(new GetParentReplacer(this));

		// The method is added after instrumenting, so the class gets the edited copy.
		cc.addMethod(_m);

		m = cc.getDeclaredMethod("findResources", cp.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = classForName("java.lang.String")) : class$java$lang$String).getName() }));
		// Replaced resources come only from the integration, with no fallback to the original
		// lookup.
		m.insertBefore("Integration integration = IntegrationFactory.getInstance();" + "if (integration.isResourceReplaced($0, $1)) {" + "  return integration.findResources($0, $1);" + "}");

		m = cc.getDeclaredMethod("localGetResourceAsStream", cp.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = classForName("java.lang.String")) : class$java$lang$String).getName() }));
		// The original body still runs when the resource is replaced but the integration finds no
		// URL.
		m.insertBefore("Integration integration = IntegrationFactory.getInstance();" + "if (integration.isResourceReplaced($0, $1)) {" + "  URL u = integration.findRebelResource($0, $1);" + "  if (u != null)" + "    return ResourceUtil.asRawInputStream(u);" + "}");

		// Add ClassResourceSource method
		m = CtNewMethod.make("public Resource getClassResource(String className) {  return ResourceUtil.getClassResource(this, className);}", cc);
		// This implements the ClassResourceSource interface that was added above.
		cc.addMethod(m);

		// local resource lookup uses the non-delegating _findResource copy
		CtMethod mIn = CtNewMethod.make("public Resource getLocalResource(String name) {  return ResourceUtil.asResource(_findResource(name));}", cc);
		cc.addMethod(mIn);

		// Unlike getLocalResource, this goes through the patched findResources, so replaced
		// resources come from the integration.
		CtMethod mIn1 = CtNewMethod.make("public Resource[] getLocalResources(String name) {  return ResourceUtil.asResources(findResources(name));}", cc);
		cc.addMethod(mIn1);
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the cause
	 * attached, so callers that use it inline need no try block.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(ex);
		}
	}
}
