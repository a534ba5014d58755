/*
 * Patches a Jersey servlet container initializer so that it also acts as a
 * RebelServletContainerInitializer and a ClassEventListener. onStartup registers the first
 * instance as a class reload listener and records the servlet context of each startup class. The
 * two addServlet methods are instrumented to record each new DeferredResourceConfig per servlet
 * context and each addMapping path per application class. The generated onReload method pushes a
 * new class set into the recorded configs, and onClassEvent re-reads @ApplicationPath to remap the
 * servlet. All of this state lives in static maps added to the patched class.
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
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JerseyServletContainerInitializerCBP extends
    JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc)
      throws Exception {
    // The added wrappedResourceConfigs field doubles as a marker, so an already patched class is
    // returned from here and never patched twice.
    if (JavassistUtil.hasDeclaredField(cc, "wrappedResourceConfigs")) {
      // already added
      return;
    }

    // These imports let the injected source strings use short names such as Map, ApplicationPath,
    // ServletRegistration, ReloaderFactory and AtomicReference.
    pool.importPackage("java.util");
    pool.importPackage("org.glassfish.jersey.server");
    pool.importPackage("javax.ws.rs");
    pool.importPackage("javax.ws.rs.core");
    // substring(1) drops the leading space, so the package imported is javax.servlet.
    pool.importPackage( " javax.servlet".substring(1));
    pool.importPackage("com.sun.jersey.server.impl");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("java.util.concurrent.atomic");

    // Without ServletContext.getServletRegistration the class is returned unchanged, apart from
    // the package imports already added to the pool.
    if (!JavassistUtil.hasDeclaredMethod(pool, " javax.servlet.ServletContext".substring(1), "getServletRegistration")) {
      // not a 3.0 container
      return;
    }

    // Only the interface name is needed to add it to the class, so the Class is resolved once and
    // cached in the static field.
    Class c = rebelServletContainerInitializerClass;
    if (c == null) {
      // obtain the Class without a class literal
      c = new RebelServletContainerInitializer[0].getClass().getComponentType();
      rebelServletContainerInitializerClass = c;
    }

    cc.addInterface(pool.get(c.getName()));

    // knownApplicationPaths maps an application class to its last known mapping, and
    // servletContexts maps each startup class to its context. wrappedResourceConfigs maps a
    // context to its deferred configs, and _INSTANCE holds the initializer registered for reloads.
    cc.addField(CtField.make("private static final Map knownApplicationPaths = new HashMap();", cc));
    cc.addField(CtField.make("private static final Logger _log = LoggerFactory.getLogger(\"Jersey\");", cc));
    cc.addField(CtField.make("private static final Map servletContexts = new WeakHashMap();", cc));
    cc.addField(CtField.make("private static final Map wrappedResourceConfigs = new WeakHashMap();", cc));
    cc.addField(CtField.make("private static final AtomicReference _INSTANCE = new AtomicReference();", cc));

    // The listener methods added here read knownApplicationPaths and servletContexts, which are
    // filled by the code injected below.
    addApplicationPathReloading(cc, pool);

    CtMethod onStartup = cc.getDeclaredMethod("onStartup");
    // compareAndSet lets only the first initializer to start register itself with ReloaderFactory.
    // $1 is the class set and $2 the context, and each class maps to that context for
    // onClassEvent. A null set records nothing.
    onStartup.insertBefore(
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

    StringBuffer onReloadCode = new StringBuffer();

    // onReload takes the configs recorded for ctx and hands each one the new class set. It locks
    // wrappedResourceConfigs, the same lock the instrumented constructors use when adding to it.
    onReloadCode.append(
        "public void onReload(Set c, RebelServletContext ctx) {" +
            "  LoggerFactory.getLogger(\"Jersey\").info(\"JerseyServletContainerInitializer {} reloaded with classes {}\", this, c);" +
            "  synchronized (wrappedResourceConfigs) {" +
            "    Collection l = (Collection)wrappedResourceConfigs.get(ctx);" +
            "    if (l != null) {" +
            "      for (Iterator it = l.iterator(); it.hasNext();) {" +
            "        ");
        // The generated cast needs the interface's name, so that Class is cached in the same way.
        c = jrDeferredResourceConfigClass;
        if (c == null) {
          // obtain the Class without a class literal
          c = new JrDeferredResourceConfig[0].getClass().getComponentType();
          jrDeferredResourceConfigClass = c;
        }
        onReloadCode.append(c.getName()).
            append(" def = (").
        append(c.getName()).
        append(")it.next();");
        onReloadCode.append("        def.updateDefaultClasses(c);");
        onReloadCode.append("      }" +
            "    }" +
            "  }" +
            "}");

    CtMethod onReloadMethod = CtMethod.make(onReloadCode.toString(), cc);
    cc.addMethod(onReloadMethod);

    // One editor serves both addServlet methods. Its snippets refer to the locals jrAppClass and
    // jrSc, so those must be declared and assigned before instrument runs.
    ExprEditor editor = new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // After the constructor runs, the new config ($_) is added to a weak set keyed by jrSc,
        // and the set is created on first use for that context.
        if (e.getClassName().equals("com.sun.jersey.server.impl.application.DeferredResourceConfig")) {
          e.replace("$_ = $proceed($$);" +
              "synchronized (wrappedResourceConfigs) {" +
              "  Collection l = (Collection)wrappedResourceConfigs.get(jrSc);" +
              "  if (l == null) {" +
              "    l = WeakUtil.createWeakHashSet();" +
              "    wrappedResourceConfigs.put(jrSc, l);" +
              "  }" +
              "  l.add($_);" +
              "}");
        }
      }
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named addMapping still runs. Afterwards the first element of its first
        // argument is stored as jrAppClass's mapping, so a later mapping overwrites an earlier
        // one.
        if (m.getMethodName().equals("addMapping")) {
          m.replace("$_ = $proceed($$);knownApplicationPaths.put(jrAppClass, $1[0]);" +
              "_log.info(\"Mapping remembered: '{}' -> '{}'\", new Object[] { jrAppClass, $1[0] });");
        }
      }
    };

    CtMethod srcWithApp = cc.getDeclaredMethod("addServletWithApplication");
    // Here the servlet context is $1 and the application class $2. Their values are captured at
    // method entry for the editor snippets.
    srcWithApp.addLocalVariable("jrAppClass", pool.get("java.lang.Object"));
    srcWithApp.addLocalVariable("jrSc", pool.get("java.lang.Object"));
    srcWithApp.insertBefore("jrAppClass = $2; jrSc = $1;");
    srcWithApp.instrument(editor);

    CtMethod srcExisting = cc.getDeclaredMethod("addServletWithExistingRegistration");
    srcExisting.addLocalVariable("jrAppClass", pool.get("java.lang.Object"));
    srcExisting.addLocalVariable("jrSc", pool.get("java.lang.Object"));
    // In this method the application class is the third parameter, not the second.
    srcExisting.insertBefore("jrAppClass = $3; jrSc = $1;");
    srcExisting.instrument(editor);
  }

  /**
   * Adds ClassEventListener support: a fixed priority, a remapping routine and the event callback
   * that triggers it.
   */
  private void addApplicationPathReloading(CtClass cc, ClassPool pool)
      throws NotFoundException, CannotCompileException {
    Class c;
    c = classEventListenerClass;
    if (c == null) {
      // obtain the Class without a class literal
      c = new ClassEventListener[0].getClass().getComponentType();
      classEventListenerClass = c;
    }

    cc.addInterface(pool.get(c.getName()));

    cc.addMethod(CtMethod.make("public int priority() { return 1; }", cc));

    // Does nothing if the class has no @ApplicationPath or its mapping already exists. Otherwise,
    // when the registration is a RebelServletRegistration, it removes the old known mapping if
    // removal is supported, adds the new one and records it. Other registration types are only
    // logged.
    cc.addMethod(CtNewMethod.make(
        "public void reloadApplicationPaths(Class klass, ServletContext sc) {" +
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
            "          _log.info(\"Removing mapping '{}'\", new Object[] { oldMapping });" +
            "          rdsr.removeMapping(oldMapping);" +
            "        }" +
            "      }" +
            "      rdsr.jrAddMapping(new String[] { mapping });" +
            "      knownApplicationPaths.put(klass, mapping);" +
            "      _log.info(\"Mapping changed: '{}' -> '{}' in '{}'\", new Object[] { oldMapping, mapping, rdsr });" +
            "    } else {" +
            "      _log.info(\"Skip removing mapping for type \" + (dsr != null ? dsr.getClass().getName() : \"null\"));" +
            "    }" +
            "  }" +
            "}",
        cc));

    // The event type is ignored. Only classes recorded during onStartup have a context, so only
    // those are remapped.
    cc.addMethod(CtMethod.make(
        "public void onClassEvent(int event, Class klass) {" +
            "   ServletContext sc = (ServletContext)servletContexts.get(klass);" +
            "  if (sc != null) {" +
            "    reloadApplicationPaths(klass, sc);" +
            "  }" +
            "}",
        cc));
  }

  /**
   * These caches are filled lazily by process and addApplicationPathReloading; null means the
   * class has not been looked up yet.
   */
  static Class rebelServletContainerInitializerClass;
  static Class classEventListenerClass;
  static Class jrDeferredResourceConfigClass;

}
