/*
 * Javassist rewrites a class loader so that it registers itself with the integration singleton,
 * asks the integration first during class and resource lookups, and records the file each class
 * was read from. process first imports packages so the injected source strings can use short
 * names. It then checks for a declared preDefinePlugins field; when the field is present, the
 * loader also becomes a ClassBytecodeProcessor that runs those plugins. The helpers share the
 * fields they add, so their call order matters: fields are added before any source that names them
 * is compiled.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompoundClassLoaderCBP extends JavassistClassBytecodeProcessor {
	/**
	 * Class objects cached lazily by the repeated `x == null ? (x = classForName(..)) : x`
	 * expressions; only their getName() is used, to feed ClassPool.get or to build source strings.
	 */
	static Class classResourceSourceClass;
	static Class classBytecodeProcessorClass;
	static Class weakUtilClass;
	static Class nopSetClass;
	static Class nopMapClass;
	static Class stringClass;
	static Class vectorClass;
	static Class threadLocalClass;

	@Override
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// These imports must come before any insertBefore, insertAfter or make call, because the
		// injected snippets use unqualified names such as IntegrationFactory, ResourceUtil, URL,
		// File and Vector.
		classPool.importPackage("java.util");
		classPool.importPackage("java.net");
		classPool.importPackage("java.io");
		classPool.importPackage("org.zeroturnaround.javarebel");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
		classPool.importPackage("org.zeroturnaround.javarebel.support");

		// check if class bytecode processor specialization is needed
		boolean preDefinePluginsExist = hasField(ctClass, "preDefinePlugins");

		// implement: ClassResourceSource
		ctClass.addInterface(classPool.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));

		// A declared preDefinePlugins field decides whether the loader is turned into a bytecode
		// processor; the same flag gates the extra field and hooks in processCreation and
		// processDisposing.
		if(preDefinePluginsExist){
			// implement ClassBytecodeProcessor interface
			ctClass.addInterface(classPool.get((classBytecodeProcessorClass == null ? (classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : classBytecodeProcessorClass).getName()));
		}

		// lifecycle
		processCreation(classPool, ctClass, preDefinePluginsExist);
		// This must run after processCreation, because its dispose hook names __weakRefToCBP and
		// would not compile before that field exists.
		processDisposing(ctClass, preDefinePluginsExist);

		// advanced tricks
		processUpdating(ctClass);
		// Class, resource and class-path hooks; processResourceFinding and processClassPath throw
		// NotFoundException out of process when classLoadedFromFile, the findClass fallback or
		// getClassPath is missing.
		processClassLoading(ctClass);        
		processResourceFinding(classPool, ctClass);        
		processMultipleResourceFinding(classPool, ctClass);
		processClassPath(classPool, ctClass);
		
		if(preDefinePluginsExist){
			// This runs last so that its insertBefore on findClass and localFindClass is placed
			// ahead of the lookup prologue from processClassLoading, which clears __monitor before
			// the reloadable-class lookup runs.
			implementClassBytecodeProcessor(classPool, ctClass);
		}
	}

	/**
	 * All constructor additions are collected into one source block, so each selected constructor
	 * gets a single insertAfter and the statements keep the order in which they were appended.
	 */
	private void processCreation(ClassPool classPool, CtClass ctClass, boolean preDefinePluginsExist) throws CannotCompileException {
		StringBuffer buffer = new StringBuffer();
		// $0 is the loader itself; the cast holds because process added ClassResourceSource before
		// this helper runs.
		buffer.append("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");

		if(preDefinePluginsExist){
			// weakly referenced processor registered with the integration
			ctClass.addField(CtField.make("private final " + 
					(classBytecodeProcessorClass == null? (classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : classBytecodeProcessorClass).getName() +
					" __weakRefToCBP = "+
					(weakUtilClass == null ? (weakUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil")) : weakUtilClass).getName()+".weakCBP(this);", ctClass));

			// The field initializer runs inside the constructor before code added by insertAfter,
			// so __weakRefToCBP is already set when it is passed here.
			buffer.append("IntegrationFactory.getInstance().addIntegrationProcessor($0, __weakRefToCBP, true);");
		}

		// Each assignment is appended only when the field is declared, since compiling an
		// assignment to an absent field fails; running after the original constructor body, it
		// overwrites the value that body stored with a new NopSet or NopMap.
		if(hasField(ctClass, "badResources")){
			buffer.append("badResources = new " + (nopSetClass == null ? (nopSetClass = classForName("org.zeroturnaround.javarebel.integration.util.NopSet")) : nopSetClass).getName() + "();");
		}
		if(hasField(ctClass, "resourceRequestCache")){
			buffer.append("resourceRequestCache = new " + (nopMapClass == null ? (nopMapClass = classForName("org.zeroturnaround.javarebel.integration.util.NopMap")) : nopMapClass).getName() + "();");
		}

		CtConstructor[] constructors = ctClass.getConstructors();
		for (int i=0; i<constructors.length; i++) {
			// Only constructors that call super(...) get the block; one that delegates with
			// this(...) reaches a super-calling one anyway, so the registration runs once per
			// instance.
			if (constructors[i].callsSuper()) {
				constructors[i].insertAfter(buffer.toString());
			}
		}
	}

	/**
	 * insertBefore prepends each time, so the second insert runs first: removeIntegrationProcessor
	 * runs before unregisterClassLoader. A missing dispose method is logged and does not stop the
	 * other hooks.
	 */
	private void processDisposing(CtClass ctClass, boolean preDefinePluginsExist) throws CannotCompileException {
		try {
			ctClass.getDeclaredMethod("dispose").insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");
			if(preDefinePluginsExist){
				ctClass.getDeclaredMethod("dispose").insertBefore("IntegrationFactory.getInstance().removeIntegrationProcessor(__weakRefToCBP);");
			}
		}
		catch (NotFoundException e) {
			Logger logger = LoggerFactory.getInstance();
			logger.error(e);
		}
	}

	private void processUpdating(CtClass ctClass) throws CannotCompileException {
		try {
			// insertAfter without the finally flag runs only when addProviders returns normally,
			// not when it throws.
			ctClass.getDeclaredMethod("addProviders").insertAfter("{   IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
		}
		catch (NotFoundException e) {
			// no addProviders method, nothing to reinitialize
		}
	}

	/**
	 * Both lookup prologues return an already loaded class, then a class the integration finds as
	 * reloadable; a null result falls through to the original method body. An unnumbered addMethod
	 * after them adds getClassResource, which maps a name such as a.b.C to the resource
	 * a/b/C.class.
	 */
	private void processClassLoading(CtClass ctClass) throws CannotCompileException {
		try {
			// implement integrated class loading
			StringBuffer createFind = new StringBuffer();
			createFind.append("{");
			createFind.append("  Class result = findLoadedClass($1);");
			createFind.append("  if (result != null)");
			createFind.append("    return result;");

			createFind.append("  try {");
			createFind.append("    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);");
			createFind.append("    if (result != null)");
			createFind.append("      return result;");

			createFind.append("  }");
			// A ClassNotFoundException from the integration is rethrown only when the boolean
			// argument is true; otherwise the original findClass body still gets a chance.
			createFind.append("  catch (java.lang.ClassNotFoundException e) {");
			createFind.append("    if ($2)");
			createFind.append("      throw e;");
			createFind.append("  }");
			createFind.append("}");
			ctClass.getMethod("findClass", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertBefore(createFind.toString());
		}
		catch (NotFoundException e) {
			// no findClass(String, boolean) method
		}
		try {
			StringBuffer localFindClass = new StringBuffer();
			localFindClass.append("{");
			localFindClass.append("  Class result = findLoadedClass($1);");
			localFindClass.append("  if (result != null)");
			localFindClass.append("    return result;");

			localFindClass.append("  try {");
			localFindClass.append("    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);");
			localFindClass.append("    if (result != null)");
			localFindClass.append("      return result;");

			localFindClass.append("  }");
			// Unlike findClass, this prologue ignores the integration's ClassNotFoundException and
			// always continues into the original localFindClass.
			localFindClass.append("  catch (java.lang.ClassNotFoundException e) {");
			localFindClass.append("  }");
			localFindClass.append("}");
			ctClass.getDeclaredMethod("localFindClass").insertBefore(localFindClass.toString());
		}
		catch (NotFoundException e) {
			// no localFindClass method
		}	

		// build Resource for the filename
		ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return ResourceUtil.asResource(findResource(className.replace('.', '/') + \".class\"));}", ctClass));
	}

	private void processResourceFinding(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
		try {
			// The prologue skips META-INF/persistence.xml; for any other name that the integration
			// reports as replaced, it returns the integration's URL instead of running the
			// original lookup. A missing method is logged only.
			ctClass.getDeclaredMethod("findResource", classPool.get(new String[] {(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()})).insertBefore(
					"{"+
					"  if (!\"META-INF/persistence.xml\".equals($1)) {"+
					"    Integration integration = IntegrationFactory.getInstance();"+
					"    if (integration.isResourceReplaced($0, $1))"+
					"      return integration.findResource($0, $1);"+
					"  }"+
			"}");
		}
		catch (NotFoundException e) {
			Logger logger = LoggerFactory.getInstance();
			logger.error(e);
		}

		try {
			// This stream hook has no persistence.xml exception, and a replaced name returns a raw
			// stream over the integration's URL.
			ctClass.getDeclaredMethod("localGetResourceAsStream").insertBefore(
					"{"+
					"  Integration integration = IntegrationFactory.getInstance();"+
					"  if (integration.isResourceReplaced($0, $1)) {"+
					"    URL url = integration.findResource($0, $1);"+
					"    return ResourceUtil.asRawInputStream(url);"+
					"  }"+
			"}");
		}
		catch (NotFoundException e) {
			// no localGetResourceAsStream method
		}

		// implement getLocalResource to produce io.Resource
		ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return ResourceUtil.asResource(findResource(name));}", ctClass));
		
		// enable classFile loading support
		ctClass.addField(CtField.make("private File lastClassLoadedFromFile = null;", ctClass)); 
		// Stores the File argument in the field added just above; there is no try here, so a
		// loader without classLoadedFromFile aborts process.
		ctClass.getDeclaredMethod("classLoadedFromFile").insertAfter("lastClassLoadedFromFile = $1;");

		CtMethod findClassMethod = null;
		try {
			// localFindClass is preferred, and findClass(String, boolean) is the fallback; if
			// neither exists, NotFoundException leaves the method.
			findClassMethod = ctClass.getDeclaredMethod("localFindClass");
		} catch(NotFoundException e){
			findClassMethod = ctClass.getDeclaredMethod("findClass", classPool.get(new String[] { (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(), boolean.class.getName() }));
		}
		
		// Each getClassBytes call is wrapped: the field is cleared, the call proceeds, and when
		// the bytes are non-null and a file was recorded during the call, the class URL is
		// recorded. A file path ending in .class is used as is; otherwise $1 = a.b.C gives the
		// entry a/b/C.class under that file. The field is then cleared again.
		findClassMethod.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall methodCall) throws CannotCompileException {
				// Calls are matched by method name alone, so every call named getClassBytes in the
				// method is wrapped, whatever its receiver or overload.
				if ("getClassBytes".equals(methodCall.getMethodName())) {
					methodCall.replace(
					"{"+
					"  lastClassLoadedFromFile = null;"+
					"  $_ = $proceed($$);"+
					"  if ($_ != null && lastClassLoadedFromFile != null) {"+
					"    if (lastClassLoadedFromFile.getPath().endsWith(\".class\")) {"+            					
					"      IntegrationFactory.getInstance().recordClassResource(this, $1, ResourceUtil.makeURL(lastClassLoadedFromFile));"+
					"    } else {"+
					"      IntegrationFactory.getInstance().recordClassResource(this, $1, ResourceUtil.makeURL(lastClassLoadedFromFile, $1.replace('.', '/') + \".class\"));"+            					
					"    }"+
					"    lastClassLoadedFromFile = null;"+
					"  }"+
					"}");
				}
			}
		});
	}

	/**
	 * The Vector form is tried first; its prologue copies every replaced resource into the
	 * caller's Vector and returns before the original body, so the original results are not added.
	 * getLocalResources is added only for the variant that was found; if neither variant exists,
	 * it is not added.
	 */
	private void processMultipleResourceFinding(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
		try {
			ctClass.getDeclaredMethod("findResources", classPool.get(new String[] {
							(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(),
							(vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : vectorClass).getName()
			})).insertBefore("{"+
					"  if (!\"META-INF/persistence.xml\".equals($1)) {"+
					"    Integration integration = IntegrationFactory.getInstance();"+
					"    if (integration.isResourceReplaced($0, $1)) {"+
					"      for (Enumeration en = integration.findResources($0, $1); en.hasMoreElements() ;)"+
					"        $2.add(en.nextElement());"+
					"      return;"+
					"    }"+
					"  }"+
			"}");

			// implement getLocalResources to produce io.Resource[]
			ctClass.addMethod(CtNewMethod.make(
					"public Resource[] getLocalResources(String name) {" +
					"  Vector result = new Vector();" +
					"  findResources(name, result);" +
					"  return ResourceUtil.asResources(result);" +
			"}", ctClass));
		}
		catch (NotFoundException e) {
			// In some cases findResources(java.lang.String, java.util.Vector) is missing
			// then there is another method
			try {
				// Fallback for loaders that return the enumeration directly: for a replaced name,
				// the integration's enumeration is returned in place of the original result.
				ctClass.getDeclaredMethod("findResources", classPool.get(new String[] {
								(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()
				})).insertBefore("{"+
						"  if (!\"META-INF/persistence.xml\".equals($1)) {"+
						"    Integration integration = IntegrationFactory.getInstance();"+
						"    if (integration.isResourceReplaced($0, $1))"+
						"      return integration.findResources($0, $1);"+
						"  }"+
				"}");

				// implement getLocalResources to produce io.Resource[]
				ctClass.addMethod(CtNewMethod.make(
						"public Resource[] getLocalResources(String name) {" +
						"  return ResourceUtil.asResources(findResources(name));" +
				"}", ctClass));
			}
			catch(NotFoundException e1){
				// no instrumentation needed
			}
		}
	}

	private void processClassPath(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
		// Runs after the original return: the integration's URLs are turned into a class path
		// string and passed to concatClassPath as the first argument, with the original result as
		// the second. A missing getClassPath aborts process.
		ctClass.getDeclaredMethod("getClassPath").insertAfter(
				"{"+
				"  Integration integration = IntegrationFactory.getInstance();"+
				"  URL[] urls = integration.getRebelURLs($0, false);"+
				"  String cp = ResourceUtil.toClassPath(urls);"+
				"  $_ = ResourceUtil.concatClassPath(cp, $_);"+
		"}");
	}


	private void implementClassBytecodeProcessor(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
		// Per-thread flag, initialised to a new ThreadLocal; it is set to TRUE only while
		// _defineClass runs and is null otherwise.
		ctClass.addField(new CtField(classPool.get((threadLocalClass == null ? (threadLocalClass = classForName("java.lang.ThreadLocal")) : threadLocalClass).getName()), "__monitor", ctClass),
				"new "+(threadLocalClass == null ? (threadLocalClass = classForName("java.lang.ThreadLocal")) : threadLocalClass).getName()+"()");
		
		try {
			// Clearing the flag at the start of a lookup keeps a value left from an earlier call
			// on the same thread from suppressing the plugins.
			ctClass.getMethod("findClass", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertBefore("{"+
				"  __monitor.set(null);"+
			"}");
		}
		catch (NotFoundException e) {
		}
		try {
			ctClass.getDeclaredMethod("localFindClass").insertBefore("{"+
				"  __monitor.set(null);"+
			"}");
		}
		catch (NotFoundException e) {
		}
		
		// mark the thread while _defineClass runs
		ctClass.getDeclaredMethod("_defineClass").insertBefore("{"+
		"  __monitor.set(Boolean.TRUE);"+
		"}");

		// The true argument makes this act as a finally block, so the flag is cleared even when
		// _defineClass throws.
		ctClass.getDeclaredMethod("_defineClass").insertAfter("{"+
		"  __monitor.set(null);"+
		"}", true);
        
        // add ClassBytecodeProcessor interface method
		ctClass.addMethod(CtNewMethod.make(
				"public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"+
				"  if ($0.preDefinePlugins.size() > 0 && __monitor.get() == null) {"+
				"    java.security.CodeSource cs = new java.security.CodeSource(null, (java.security.cert.Certificate[]) null);"+
				"    for (int j = 0; j < $0.preDefinePlugins.size(); ++j) {"+
				"      com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin plugin ="+
				"        (com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin) $0.preDefinePlugins.get(j);"+
				"      bytecode = plugin.transformClass(classname, bytecode, cs, $0);"+
				"    }"+
				"  }"+
				"  return bytecode;"+
		"}", ctClass));
		
		// Logs each plugin as it is added, when logging is enabled; the plugins themselves are run
		// by the added process method, and only while __monitor is null. Each plugin's output
		// feeds the next: with two plugins, bytecode becomes plugin0's result, then plugin1's.
		ctClass.getDeclaredMethod("addPreDefinePlugin").insertBefore("Logger log = LoggerFactory.getInstance();"+
		      "if (log.isEnabled())"+
			  "  log.log(\"new predefined plugin \" + MiscUtil.identityToString($1) + \" for \" +"+
			  "  MiscUtil.identityToString($0));");
	}

	/**
	 * getDeclaredField looks only at the class itself, so a field inherited from a superclass
	 * counts as absent.
	 */
	private boolean hasField(CtClass ctClass, String fieldName) {
		try {
			ctClass.getDeclaredField(fieldName);
			return true;
		} catch (NotFoundException e) {
			return false;
		}
	}

	/**
	 * Class.forName resolves through this class's own loader, not the loader passed to process. A
	 * checked ClassNotFoundException becomes an unchecked NoClassDefFoundError with the cause
	 * kept, which lets the lazy cache expressions be used inline.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
