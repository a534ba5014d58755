/*
 * Turns Jersey's servlet container initializer into one that reacts to reloads. onStartup records
 * each application class against a weak reference to its servlet context, and the initializer
 * registers itself once as a class reload listener. Class events then re-run @ApplicationPath
 * mapping for recorded classes, and onReload pushes reloaded classes into the
 * JrWrappingResourceConfig instances listed for a context. The two servlet-adding methods get
 * their ServletContainerProviderFactory lookups rewritten to use a configuration cached per
 * context and application class. Imports and fields are added first because the method source
 * compiled later refers to them.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JerseyServletContainerInitializerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Replaces each ServletContainerProviderFactory.getInstance call with code that first finds or
   * creates a JrInitializedClassesConfig under a per-context key and passes it to getInstance,
   * then sets rin1 from the result. It relies on jrInitializedClasses, initializedClasses, jrSc
   * and jrAppClass being reachable from the instrumented method.
   */
  private class MyExprEditor extends ExprEditor {
    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if ("org.glassfish.jersey.servlet.init.internal.ServletContainerProviderFactory".equals(m.getClassName()) &&
              "getInstance".equals(m.getMethodName())) {
        StringBuilder src = new StringBuilder();
        // The key concatenates jrSc, an empty string and jrAppClass, turning both into strings.
        // For example, a context printing as ctx and the class Foo give "ctxclass Foo-config". A
        // first lookup stores a new config, and later calls with the same pair reuse it.
        src.append("{ Object iccp = null;").append(
                "jersey2.Jersey2Util.JrInitializedClassesConfig jrConfig0 = " +
                        "   (jersey2.Jersey2Util.JrInitializedClassesConfig)jrInitializedClasses.get(jrSc + \"\" + jrAppClass + \"-config\"); \n" +
                        "if (jrConfig0 == null) { \n" +
                        "   jrConfig0 = new jersey2.Jersey2Util.JrInitializedClassesConfig(null, null, null, new jersey2.JrResourceFilters(), initializedClasses); \n" +
                        "   jrInitializedClasses.put(jrSc + \"\" + jrAppClass + \"-config\", jrConfig0);  } \n" +
                        "iccp = org.glassfish.jersey.servlet.init.internal.ServletContainerProviderFactory.getInstance(jrConfig0);");
        // With nesting allowed, rin1 is set to 1, but it is cleared again when the returned
        // factory has no servlet container provider. If getInstance returned null, rin1 keeps
        // whatever the first branch set.
        src.append("if (jrConfig0.getAllowNested()) { \n")
                .append("  ServletContainerProviderFactory.rin1.set(new Integer(1)); \n")
                .append("} \n")
                .append("if (iccp != null && ((ServletContainerProviderFactory)iccp).getServletContainerProvider() ==" +
                        " null) { \n")
                .append("  org.glassfish.jersey.servlet.init.internal.ServletContainerProviderFactory.rin1.set(null); " +
                        " \n")
                .append("} \n }").toString();
        m.replace(src.toString());
      }
    }
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("javax.ws.rs");
    cp.importPackage("javax.ws.rs.core");
    cp.importPackage("javax.servlet");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util.concurrent.atomic");

    // JerseyServletContainerInitializer implements RebelServletContainerInitializer, ClassEventListener
    c.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));
    c.addInterface(cp.get(ClassEventListener.class.getName()));

    // Maps an application class to the last mapping that reloadApplicationPaths added for it.
    String field = "private static final Map knownApplicationPaths = new HashMap();";
    c.addField(CtField.make(field, c));

    field = "private static final Logger _log = LoggerFactory.getLogger(\"Jersey2\");";
    c.addField(CtField.make(field, c));
    // Keys are application classes held weakly by WeakHashMap, and the values are weak references
    // to their ServletContext. Neither a class nor its context is kept reachable through this map.
    field = "private static final Map servletContexts = new WeakHashMap();" ;
    c.addField(CtField.make(field, c));

    // Keyed by reload context and read under its own lock in onReload; each value is a collection
    // of JrWrappingResourceConfig.
    field = "private static final Map wrappedResourceConfigs = new WeakHashMap();";
    c.addField(CtField.make(field, c));

    // Holds the first initializer instance whose onStartup ran; compareAndSet keeps it from being
    // replaced.
    field = "private static final AtomicReference _INSTANCE = new AtomicReference();";
    c.addField(CtField.make(field, c));

    // The variable is reused for method source. priority always returns 1.
    field = "public int priority() { return 1; }";
    c.addMethod(CtMethod.make(field, c));

    CtMethod m = c.getDeclaredMethod("onStartup");
    // Only the first onStartup across all instances registers a reload listener, so repeated
    // startups add no duplicates. $1 is the class set and $2 the ServletContext. A null set skips
    // recording, and all classes from one call share a single WeakReference.
    String code = "if (_INSTANCE.compareAndSet(null, $0)) {" +
        "  ReloaderFactory.getInstance().addClassReloadListener($0);" +
        "}" +
        "if ($1 != null) {" +
        "  WeakReference weakSc = new WeakReference($2);" +
        "  Iterator _it = $1.iterator();" +
        "  while(_it.hasNext()) {" +
        "    Class klass = (Class)_it.next();" +
        "    servletContexts.put(klass, weakSc); " +
        "  }" +
        "}";
    m.insertBefore(code);

    // Checks whether ServletContext declares getServletRegistration. If it does not, the generated
    // reloadApplicationPaths only computes the mapping and checks it, without changing any
    // registration.
    boolean sc3Method = JavassistUtil.hasDeclaredMethod(cp, "javax.servlet.ServletContext", "getServletRegistration");
    // if it's servlet 3 spec container, reload application paths
    code = "public void reloadApplicationPaths(Class klass, ServletContext sc) {" +
        "  ApplicationPath ap = klass.getAnnotation(ApplicationPath.class);" +
        "  if (ap == null) {" +
        "    return;" +
        "  }" +
        "  _log.info(\"Reloading application paths for \" + klass + \" in \" + sc);" +
        "  String mapping = createMappingPath(ap);" +
        "  if (!mappingExists(sc, mapping)) {" +
        (sc3Method ? "" +
            "    ServletRegistration$Dynamic dsr = (ServletRegistration$Dynamic)sc.getServletRegistration(klass.getName());" +
            "    if (dsr != null) {" +
            "      if (dsr instanceof RebelServletRegistration) {" +
            "        String oldMapping = (String)knownApplicationPaths.get(klass);" +
            "        RebelServletRegistration rdsr = (RebelServletRegistration)dsr;" +
            "        if (rdsr.isRemoveSupported()) {" +
            "          _log.info(\"Removing mapping '{}'\", new Object[] { oldMapping });" +
            "          rdsr.removeMapping(oldMapping);" +
            "        }" +
            "        rdsr.jrAddMapping(new String[] { mapping });" +
            "        knownApplicationPaths.put(klass, mapping);" +
            "        _log.info(\"Mapping added: '{}' -> '{}' in '{}'\", new Object[] {oldMapping, mapping, rdsr});" +
            "      }" +
            "    } else {" +
            "      _log.error(\"Couldn't find 'dsr' for this application.\");" +
            "    }"
            : "") +
        "  }" +
        "}";

    // For a class annotated with @ApplicationPath whose mapping is not present yet, the servlet 3
    // branch looks up the dynamic registration by class name. If it is a RebelServletRegistration,
    // the branch removes the previous mapping when removal is supported, adds the new one and
    // records it. On the first remap of a class the old mapping is null, since only this method
    // fills knownApplicationPaths. Classes without the annotation return at once.
    c.addMethod(CtNewMethod.make(code, c));


    // The event code is ignored: any event for a class recorded in onStartup triggers remapping
    // while its context is still reachable. Unknown classes and collected contexts are skipped.
    m = CtMethod.make("public void onClassEvent(int event, Class klass) {" +
        "  WeakReference weakSc = (WeakReference)servletContexts.get(klass);" +
        "  if (weakSc != null) {" +
        "    ServletContext sc = (ServletContext)weakSc.get();" +
        "    if (sc != null) {" +
        "      reloadApplicationPaths(klass, sc);" +
        "    }" +
        "  }" +
        "}" , c);
    c.addMethod(m);

    // In the generated source c is the set of reloaded classes. It is added to every wrapped
    // config listed for ctx, and a context with no list is a no-op.
    m = CtMethod.make("public void onReload(Set c, RebelServletContext ctx) {" +
        "  LoggerFactory.getLogger(\"Jersey2\").info(\"JerseyServletContainerInitializer {} reloaded with classes {}\", this, c);" +
        "  synchronized (wrappedResourceConfigs) {" +
        "    Collection l = (Collection)wrappedResourceConfigs.get(ctx);" +
        "    if (l != null) {" +
        "      for (Iterator it = l.iterator(); it.hasNext();) {" +
        "        JrWrappingResourceConfig o = (JrWrappingResourceConfig)it.next();" +
        "        o.addClasses(c);" +
        "      }" +
        "    }" +
        "  }" +
        "}", c);
    c.addMethod(m);



    MyExprEditor editor = new MyExprEditor();
    m = c.getDeclaredMethod("addServletWithApplication");
    // The local slots must exist before insertBefore and instrument compile source that refers to
    // them.
    m.addLocalVariable("jrSc", cp.get("java.lang.Object"));
    m.addLocalVariable("jrAppClass", cp.get("java.lang.Object"));
    // Captures the context and application class at entry, so the getInstance replacement later in
    // the body can build its cache key.
    m.insertBefore("jrSc = $1; jrAppClass = $2;");
    m.instrument(editor);

    m = c.getDeclaredMethod("addServletWithExistingRegistration");
    m.addLocalVariable("jrSc", cp.get("java.lang.Object"));
    m.addLocalVariable("jrAppClass", cp.get("java.lang.Object"));
    // In this method the application class is the third parameter, whereas in
    // addServletWithApplication it is the second.
    m.insertBefore("jrSc = $1; jrAppClass = $3;");
    m.instrument(editor);
  }

}
