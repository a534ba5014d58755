/*
 * Rewrites a servlet container initializer class so that it keeps its Jersey registrations up to
 * date on reload, making it implement RebelServletContainerInitializer and ClassEventListener.
 * process adds static maps and hooks onStartup so that the first instance registers as a reload
 * listener and each class passed in is mapped to its servlet context. It also instruments
 * addServletWithApplication and addServletWithExistingRegistration to record each
 * DeferredResourceConfig they create per servlet context and each mapping added per application
 * class. Later, onReload pushes the reloaded class set into the recorded configs, and onClassEvent
 * re-reads a class's ApplicationPath and swaps its servlet mapping.
 */
package org.zeroturnaround.javarebel.jersey;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the Jersey servlet container initializer reloadable.
 * <p/>
 * 
 * Remembers the servlet context of each class passed to onStartup, the deferred resource configs created per servlet
 * context and the application path mappings, so that default classes can be updated on reload and changed
 * {@link javax.ws.rs.ApplicationPath} mappings can be re-registered on class events.
 */
public class JerseyServletContainerInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
		// The injected wrappedResourceConfigs field marks a class that has already been
		// instrumented, so adding the members a second time is avoided.
		if (JavassistUtil.hasDeclaredField(cc, "wrappedResourceConfigs")) {
			return; // Already processed
		}
	  // The imports let the injected source strings use short names such as Map, ApplicationPath,
	  // ServletContext and AtomicReference.
	  pool.importPackage("java.util");
		pool.importPackage("org.glassfish.jersey.server");
		pool.importPackage("javax.ws.rs");
		pool.importPackage("javax.ws.rs.core");
		pool.importPackage(" javax.servlet".substring(1));
		pool.importPackage("com.sun.jersey.server.impl");
		pool.importPackage("org.zeroturnaround.javarebel");
		pool.importPackage("org.zeroturnaround.javarebel.integration.util");
		pool.importPackage("java.util.concurrent.atomic");
		// reloadApplicationPaths calls ServletContext.getServletRegistration, so without that
		// method the class is left without any of the added members.
		if (!JavassistUtil.hasDeclaredMethod(pool, " javax.servlet.ServletContext".substring(1), "getServletRegistration")) {
			// Only insert magic into supported servlet versions
			return;
		}
		cc.addInterface(pool.get(RebelServletContainerInitializer.class.getName()));

    // Maps each application class to the last mapping string recorded for it, shared by all
    // instances because it is static.
    cc.addField(CtField.make("private static final Map knownApplicationPaths = new HashMap();", cc));
    cc.addField(CtField.make("private static final Logger _log = LoggerFactory.getLogger(\"Jersey\");", cc));
    // Weak maps: servletContexts goes from class to servlet context, wrappedResourceConfigs from
    // servlet context to a weak set of resource configs.
    cc.addField(CtField.make("private static final Map servletContexts = new WeakHashMap();", cc));
    cc.addField(CtField.make("private static final Map wrappedResourceConfigs = new WeakHashMap();", cc));
    // Holds the first instance whose onStartup ran.
    cc.addField(CtField.make("private static final AtomicReference _INSTANCE = new AtomicReference();", cc));

    addApplicationPathReloading(cc, pool);

    // $1 is the class set and $2 the servlet context; compareAndSet lets only the first instance
    // register as a reload listener, so repeated startups add no duplicate listeners, and a null
    // set records nothing.
    cc.getDeclaredMethod("onStartup").insertBefore(
        "if (_INSTANCE.compareAndSet(null, $0)) {" +
        "  ReloaderFactory.getInstance().addClassReloadListener($0);" +
        "}" +
        "if ($1 != null) {" +
        "  Iterator _it = $1.iterator();" +
        "  while(_it.hasNext()) {" +
        "    Class klass = (Class)_it.next();" +
        "    servletContexts.put(klass, $2);" +
        "  }" +
        "}"
    );

    // Looks up the configs recorded for ctx and passes the new class set to each; it locks the map
    // that the instrumented constructors also lock, and relies on each recorded config being
    // castable to JrDeferredResourceConfig.
    cc.addMethod(CtMethod.make("public void onReload(Set c, RebelServletContext ctx) {" +
        "  if (c == null) return;" +
        "  LoggerFactory.getLogger(\"Jersey\").info(\"JerseyServletContainerInitializer {} reloaded with classes {}\", this, c);" +
        "  synchronized (wrappedResourceConfigs) {" +
        "    Collection l = (Collection)wrappedResourceConfigs.get(ctx);" +
        "    if (l != null) {" +
        "      for (Iterator it = l.iterator(); it.hasNext();) {" +
        "        " + JrDeferredResourceConfig.class.getName() + " def = (" + JrDeferredResourceConfig.class.getName() + ")it.next();" +
        "        def.updateDefaultClasses(c);" +
        "      }" +
        "    }" +
        "  }" +
        "}", cc));

    // The editor code refers to the locals jrSc and jrAppClass, so they must be added and assigned
    // in a method before it is instrumented.
    ExprEditor editor = new ExprEditor() {
      @Override
      public void edit(NewExpr expr) throws CannotCompileException {
        // After the original construction, the new config is added to the weak set for jrSc, and
        // the set is created on first use.
        if (expr.getClassName().equals("com.sun.jersey.server.impl.application.DeferredResourceConfig")) {
          expr.replace(
              "$_ = $proceed($$);" +
              "synchronized (wrappedResourceConfigs) {" +
              "  Collection l = (Collection)wrappedResourceConfigs.get(jrSc);" +
              "  if (l == null) {" +
              "    l = WeakUtil.createWeakHashSet();" +
              "    wrappedResourceConfigs.put(jrSc, l);" +
              "  }" +
              "  l.add($_);" +
              "}"
          );
        }
      }

      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        if (call.getMethodName().equals("addMapping")) {
          call.replace("$_ = $proceed($$);"
              + "knownApplicationPaths.put(jrAppClass, $1[0]);"
              + "_log.info(\"Mapping remembered: '{}' -> '{}'\", new Object[] {jrAppClass, $1[0]});"
          );
        }
      }
    };

    // The parameters are copied into fixed local names because the application class is $2 here
    // but $3 in addServletWithExistingRegistration.
    CtMethod m = cc.getDeclaredMethod("addServletWithApplication");
    m.addLocalVariable("jrAppClass", pool.get("java.lang.Object"));
    m.addLocalVariable("jrSc", pool.get("java.lang.Object"));
    m.insertBefore("jrAppClass = $2; jrSc = $1;");
    m.instrument(editor);
    m = cc.getDeclaredMethod("addServletWithExistingRegistration");
    m.addLocalVariable("jrAppClass", pool.get("java.lang.Object"));
    m.addLocalVariable("jrSc", pool.get("java.lang.Object"));
    m.insertBefore("jrAppClass = $3; jrSc = $1;");
    m.instrument(editor);
	}

  private void addApplicationPathReloading(CtClass cc, ClassPool pool) throws NotFoundException, CannotCompileException {
    cc.addInterface(pool.get(ClassEventListener.class.getName()));

    cc.addMethod(CtMethod.make("public int priority() { return 1; }", cc));

    // A class without @ApplicationPath is skipped, and so is a mapping already present. Otherwise
    // only a RebelServletRegistration is changed: with old mapping A and new B, A is removed when
    // removal is supported, B is added and B replaces A in knownApplicationPaths.
    cc.addMethod(CtNewMethod.make("public void reloadApplicationPaths(Class klass, ServletContext sc) {" +
        "  ApplicationPath ap = klass.getAnnotation(ApplicationPath.class);" +
        "  if (ap == null) {" +
        "    return;" +
        "  }" +
        "  _log.info(\"Reloading application paths for \" + klass + \" in \" + sc);" +
        "  String mapping = createMappingPath(ap);" +
        "  if (!mappingExists(sc, mapping)) {" +
        "    String oldMapping = (String)knownApplicationPaths.get(klass);" +
        "    ServletRegistration$Dynamic dsr = (ServletRegistration$Dynamic)sc.getServletRegistration(klass.getName());" +
        "    if (dsr instanceof RebelServletRegistration) {" +
        "      RebelServletRegistration rdsr = (RebelServletRegistration)dsr;" +
        "      if (oldMapping != null) {" +
        "        if (rdsr.isRemoveSupported()) {" +
        "          _log.info(\"Removing mapping '{}'\", new Object[]{oldMapping});" +
        "          rdsr.removeMapping(oldMapping);" +
        "        }" +
        "      }" +
        "      rdsr.jrAddMapping(new String[]{mapping});" +
        "      knownApplicationPaths.put(klass, mapping);" +
        "      _log.info(\"Mapping changed: '{}' -> '{}' in '{}'\", new Object[] {oldMapping, mapping, rdsr});" +
        "    } else {" +
        "      _log.info(\"Skip removing mapping for type \" + (dsr != null ? dsr.getClass().getName() : \"null\"));" +
        "    }" +
        "  }" +
        "}", cc));

    // The event type is ignored; only classes seen in onStartup have a servlet context, so other
    // classes do nothing.
    cc.addMethod(CtMethod.make("public void onClassEvent(int event, Class klass) { " +
        "  ServletContext sc = (ServletContext)servletContexts.get(klass);" +
        "  if (sc != null) {" +
        "    reloadApplicationPaths(klass, sc);" +
        "  }" +
        "}", cc));
  }

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader cl) {
		// Cached results are keyed on the same servlet check that process uses, so instrumented
		// and untouched outcomes are kept apart.
		CachingPolicy cachingPolicy = CachingPolicy.keyOnFlags(JavassistUtil.hasDeclaredMethod(pool, " javax.servlet.ServletContext".substring(1), "getServletRegistration"));
		return cachingPolicy;
	}
}
