/*
 * Rewrites a class loader's bytecode with Javassist so that it registers with IntegrationFactory,
 * asks it for reloadable classes, replaced resources and extra classpath URLs, and serves
 * resources as a ClassResourceSource. process is the entry point: it adds the interface, injects
 * registration into constructors, then runs the finding, updating, instrumentation and classpath
 * steps in that order. Most hooks are optional, since a NotFoundException for an absent method is
 * swallowed and that hook is skipped. The static Class fields are filled lazily through
 * classForName, and only their names are used to look up CtClasses in the pool.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GenericClassLoaderCBP extends JavassistClassBytecodeProcessor {
	/**
	 * Each cache is filled on first use by the null-check-then-classForName pattern repeated
	 * below.
	 */
	static Class class$org$zeroturnaround$javarebel$ClassResourceSource;
	static Class class$java$lang$String; 
	static Class class$org$zeroturnaround$javarebel$ClassBytecodeProcessor; 
	static Class class$org$zeroturnaround$javarebel$integration$util$WeakUtil; 
	static Class class$org$zeroturnaround$javarebel$integration$util$MonitorUtil; 
	//~ Methods ////////////////////////////////////////////////////////////////////////////////////

	private boolean isSpecialConstructor(CtConstructor cons) {
		try {
			// Only a constructor with exactly one parameter of type java.lang.ClassLoader counts
			// as special; if its parameter types cannot be resolved, the NotFoundException is
			// swallowed and the constructor is treated as ordinary.
			if(cons.getParameterTypes().length == 1 && cons.getParameterTypes()[0].getName().equals("java.lang.ClassLoader")) {
				return true;
			}
		} catch(NotFoundException e) {
			// ignore
		}
		return false;
	}

	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
		// These imports let the injected source strings use short names such as
		// IntegrationFactory, Integration and ResourceUtil, so they must precede every insert that
		// compiles such code.
		classPool.importPackage("org.zeroturnaround.javarebel");
		classPool.importPackage("org.zeroturnaround.javarebel.integration.util");

		// The interface is added because processFinding gives the class getClassResource,
		// getLocalResource and getLocalResources.
		ctClass.addInterface(classPool.get((class$org$zeroturnaround$javarebel$ClassResourceSource == null ? (class$org$zeroturnaround$javarebel$ClassResourceSource = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : class$org$zeroturnaround$javarebel$ClassResourceSource).getName()));

		//Register classloader
		CtConstructor[] cons = ctClass.getConstructors();
		for(int i = 0; i < cons.length; i++) {
			if(!isSpecialConstructor(cons[i])) {
				// Only constructors that call super, not this(...), get the hook, so a delegating
				// chain registers the loader once; the loader is passed as both arguments, and
				// loaders whose runtime class name starts with weblogic.servlet.jsp skip
				// registration.
				if(cons[i].callsSuper()) {
					cons[i].insertAfter("if (!getClass().getName().startsWith(\"weblogic.servlet.jsp\"))  IntegrationFactory.getInstance().registerClassLoader(this, this);");
				}
			}
		}

		processFinding(classPool, ctClass);
		processUpdating(ctClass);
		processInstrumentation(classPool, ctClass);
		processClasspath(classPool, ctClass);
	}

	private void processFinding(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
		// Unlike the later lookups, this one is not caught, so a class without findClass(String)
		// makes process fail. The injected prologue, under a lock on the loader, returns an
		// already loaded class first, then a reloadable one from the integration, and only when
		// both are null falls through to the original body.
		CtMethod findClass = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
		findClass.insertBefore("{ synchronized ($0) {" +
							   "    Class result =" +
							   "      findLoadedClass($1);" +
							   "    if (result != null)" +
							   "      return result;" +
							   "    result = " +
							   "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
							   "    if (result != null)" +
							   "      return result;" +
							   "}}");

		try {
			// findResource is optional here; when the integration reports the name as replaced,
			// its resource is returned instead of running the original lookup.
			CtMethod findResource = ctClass.getDeclaredMethod("findResource", classPool.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = classForName("java.lang.String")) : class$java$lang$String).getName() }));
			findResource.insertBefore("{" +
									  "  Integration integration = IntegrationFactory.getInstance();" +
									  "  if (integration.isResourceReplaced($0, $1)) {" +
									  "    return integration.findResource($0, $1);" +
									  "  }" +
									  "}");
		} catch(NotFoundException e) {

		}

		try {
			CtMethod findResources = ctClass.getDeclaredMethod("findResources", classPool.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = classForName("java.lang.String")) : class$java$lang$String).getName() }));
			findResources.insertBefore("{" +
									   "  Integration integration = IntegrationFactory.getInstance();" +
									   "  if (integration.isResourceReplaced($0, $1))" +
									   "    return integration.findResources($0, $1);" +
									   "}");
		} catch(NotFoundException e) {

		}

		// A resource whose URL file part is exactly ".class" is turned into null rather than
		// returned.
		ctClass.addMethod(CtNewMethod.make(
				"public Resource getClassResource(String className) {" +
				"  Resource resource = ResourceUtil.getClassResource(this, className);" +
				"  if (resource != null && \".class\".equals(resource.toURL().getFile())) {" +
				"    return null;" +
				"  }" +
				"  return resource;" +
				"}", ctClass));
		// The body is compiled against this class, so findResource must be resolvable on it or a
		// superclass, or CtNewMethod.make throws CannotCompileException.
		ctClass.addMethod(CtNewMethod.make(
				"public Resource getLocalResource(String name) {" +
				"  return ResourceUtil.asResource(findResource(name));" +
				"}", ctClass));
		ctClass.addMethod(CtNewMethod.make(
				"public Resource[] getLocalResources(String name) {" +
				"  return ResourceUtil.asResources(findResources(name));" +
				"}", ctClass));
	}

	private void processUpdating(CtClass ctClass) throws CannotCompileException {
		try {
			// getDeclaredMethod by name alone picks a declared method with that name; after it
			// returns, the loader is reinitialized so newly added finders are seen.
			CtMethod addClassFinder = ctClass.getDeclaredMethod("addClassFinder");

			addClassFinder.insertAfter(
				"{   IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
		} catch(NotFoundException e) {

		}

		try {
			CtMethod addClassFinderFirst = ctClass.getDeclaredMethod("addClassFinderFirst");

			addClassFinderFirst.insertAfter(
				"{   IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
		} catch(NotFoundException e) {

		}

		try {
			// After close returns, the loader is unregistered, undoing the constructor
			// registration.
			CtMethod close = ctClass.getDeclaredMethod("close");

			close.insertAfter(
				"{   IntegrationFactory.getInstance().unregisterClassLoader($0);}");
		} catch(NotFoundException e) {

		}
	}

	private void processInstrumentation(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
		try {
			// Only class loaders declaring doPreProcess are instrumented
			ctClass.getDeclaredMethod("doPreProcess");

			ctClass.addInterface(classPool.get((class$org$zeroturnaround$javarebel$ClassBytecodeProcessor == null ? (class$org$zeroturnaround$javarebel$ClassBytecodeProcessor = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : class$org$zeroturnaround$javarebel$ClassBytecodeProcessor).getName()));

			//Register classloader
			CtConstructor[] cons = ctClass.getConstructors();
			for(int i = 0; i < cons.length; i++) {
				if(!isSpecialConstructor(cons[i])) {
					if(cons[i].callsSuper()) {
						// Each super-calling constructor adds the loader itself, wrapped by
						// WeakUtil.weakCBP, as an integration processor with the flag true.
						cons[i].insertAfter(new StringBuffer()
												.append("IntegrationFactory.getInstance().addIntegrationProcessor($0, ")
				        						.append((class$org$zeroturnaround$javarebel$integration$util$WeakUtil == null ? (class$org$zeroturnaround$javarebel$integration$util$WeakUtil = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil")) : class$org$zeroturnaround$javarebel$integration$util$WeakUtil).getName())
												.append(".weakCBP($0), true);").toString());
					}
				}
			}

			CtMethod findClass = ctClass.getDeclaredMethod("findClass");

			StringBuffer findAll = new StringBuffer();
			// The monitor key is the class name with dots replaced by slashes plus the loader's
			// identity hash, so "a.B" on a loader with hash 42 gives "a/B42". findClass opens with
			// exit on that key.
			findAll.append("{").append((class$org$zeroturnaround$javarebel$integration$util$MonitorUtil == null ? (class$org$zeroturnaround$javarebel$integration$util$MonitorUtil = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : class$org$zeroturnaround$javarebel$integration$util$MonitorUtil).getName()).append(".exit($1.replace('.', '/') + System.identityHashCode($0));").append("}");

			findClass.insertBefore(findAll.toString());

			CtMethod defineClass = ctClass.getDeclaredMethod("defineClass");

			// Only calls named defineClass inside defineClass are wrapped; $_ = $proceed($$) keeps
			// the original call and its result, with enter on the same key run just before it.
			defineClass.instrument(new ExprEditor() {
				public void edit(MethodCall call) throws CannotCompileException {
					if("defineClass".equals(call.getMethodName())) {
						StringBuffer code = new StringBuffer();

						code.append("{").
								append((class$org$zeroturnaround$javarebel$integration$util$MonitorUtil == null ? (class$org$zeroturnaround$javarebel$integration$util$MonitorUtil = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : class$org$zeroturnaround$javarebel$integration$util$MonitorUtil).getName()).
								append(".enter($1.replace('.', '/') + System.identityHashCode($0));").
								append("  $_ = $proceed($$);").
								append("}");

						call.replace(code.toString());
					}
				}
			});

			StringBuffer defineAll = new StringBuffer();
			defineAll.
					append((class$org$zeroturnaround$javarebel$integration$util$MonitorUtil == null ? (class$org$zeroturnaround$javarebel$integration$util$MonitorUtil = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : class$org$zeroturnaround$javarebel$integration$util$MonitorUtil).getName()).
					append(".exit($1.replace('.', '/') + System.identityHashCode($0));");

			// The true flag makes this run like a finally block, so exit happens even when
			// defineClass throws.
			defineClass.insertAfter(defineAll.toString(), true);

			// The key here is classname plus identity hash with no replace, so it matches the
			// enter key when classname arrives in slash form, e.g. "a/B" gives "a/B42". While that
			// key is active, bytecode is returned unchanged; otherwise doPreProcess gets the
			// dotted name.
			ctClass.addMethod(CtNewMethod.make(
					new StringBuffer().append("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {").
							append("  if (").
							append((class$org$zeroturnaround$javarebel$integration$util$MonitorUtil == null ? (class$org$zeroturnaround$javarebel$integration$util$MonitorUtil = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : class$org$zeroturnaround$javarebel$integration$util$MonitorUtil).getName()).
							append(".isActive(classname + System.identityHashCode($0))) {").
							append("    return bytecode;").
							append("  }").
							append("  return doPreProcess(bytecode, classname.replace('/', '.'));").
							append("}").toString()
					, ctClass));
		} catch(NotFoundException e) {

		}
	}

	private void processClasspath(ClassPool classPool, CtClass ctClass) throws CannotCompileException {
		// Needed so the injected code can name URL without a package.
		classPool.importPackage("java.net");

		try {
			CtMethod getFinderClassPath = ctClass.getDeclaredMethod("getFinderClassPath");

			processClasspathMethod(getFinderClassPath);
		} catch(NotFoundException e) {

		}

		try {
			CtMethod getClassPath = ctClass.getDeclaredMethod("getClassPath");

			// getClassPath is patched only when it does not call getFinderClassPath, so the
			// integration URLs are not added twice.
			if(!callsMethod(getClassPath, "getFinderClassPath")) {
				processClasspathMethod(getClassPath);
			}
		} catch(NotFoundException e) {

		}
	}

	private void processClasspathMethod(CtMethod method) throws CannotCompileException {
		StringBuffer code = new StringBuffer();


		// After the method body $_ holds its return value; when the integration gives URLs they
		// become a classpath string joined with the original via concatClassPath. Any Throwable is
		// logged under "WebLogic" and the original result kept.
		code.append("{ ").
				append("  try {").
				append("    Integration integration = IntegrationFactory.getInstance();").
				append("    URL[] urls = integration.getRebelURLs($0, false);").
				append("    if (urls != null) {").
				append("      $_ = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), $_);").
				append("    }").
				append("  } catch (Throwable t) {").
				append("    LoggerFactory.getLogger(\"WebLogic\").error(\"\", t);").
				append("  }");

		code.append("}");

		method.insertAfter(code.toString());
	}

	/**
	 * The editor never calls replace, so instrument only scans the body; the one-element array
	 * lets the anonymous class set the flag.
	 */
	private boolean callsMethod(CtMethod method, final String methodName) throws CannotCompileException {
		final boolean[] called = new boolean[] {
				false
		};

		ExprEditor editor = new ExprEditor() {
			public void edit(MethodCall call) throws CannotCompileException {
				if(methodName.equals(call.getMethodName())) {
					called[0] = true;
				}
			}
		};

		method.instrument(editor);

		return called[0];
	}
	/**
	 * A missing class is rethrown as NoClassDefFoundError carrying the ClassNotFoundException as
	 * its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className); 
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
