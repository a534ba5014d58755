/*
 * Weaves reload support into a Jersey servlet container initializer. onStartup registers the first
 * instance as a class reload listener and records, for each application class passed in, a weak
 * reference to its ServletContext. A class event for a recorded class calls
 * reloadApplicationPaths, which re-maps that class's servlet registration to its current
 * @ApplicationPath. onReload hands the reloaded classes to every JrWrappingResourceConfig stored
 * for the context. The two servlet-adding methods keep their context and application class
 * arguments in locals and are then rewritten by JerseyServletContainerInitializerEditor.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JerseyServletContainerInitializerCBP extends JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.lang.ref");
    pool.importPackage("org.glassfish.jersey.server");
    pool.importPackage("javax.ws.rs");
    pool.importPackage("javax.ws.rs.core");
    pool.importPackage("javax.servlet");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("java.util.concurrent.atomic");

    // These interfaces let an instance be registered as a class reload listener in onStartup and
    // be used as a RebelServletContainerInitializer.
    cc.addInterface(pool.get(RebelServletContainerInitializer.class.getName()));
    cc.addInterface(pool.get(ClassEventListener.class.getName()));

    // Maps an application class to the last mapping added for it, so the next remap can remove
    // that mapping.
    cc.addField(CtField.make("private static final Map knownApplicationPaths = new HashMap();", cc));
    cc.addField(CtField.make("private static final Logger _log = LoggerFactory.getLogger(\"Jersey2\");", cc));
    // Weak maps keep unreferenced classes and contexts from being pinned, and servletContexts also
    // wraps its values in WeakReference so that a context can be collected.
    cc.addField(CtField.make("private static final Map servletContexts = new WeakHashMap();", cc));
    cc.addField(CtField.make("private static final Map wrappedResourceConfigs = new WeakHashMap();", cc));
    // Only the instance whose compareAndSet succeeds registers as a listener, so registration
    // happens once per loaded class even when onStartup runs several times.
    cc.addField(CtField.make("private static final AtomicReference _INSTANCE = new AtomicReference();", cc));

    cc.addMethod(CtMethod.make("public int priority() { return 1; }", cc));

    {
      CtMethod m = cc.getDeclaredMethod("onStartup");
      StringBuilder b = new StringBuilder();
      // $0 is this, $1 is the Set of classes and $2 is the ServletContext passed to onStartup.
      b.append("if (_INSTANCE.compareAndSet(null, $0)) {");
      b.append("  ReloaderFactory.getInstance().addClassReloadListener($0);");
      b.append("}");
      // A null class set is skipped. Otherwise every class maps to the same weak context: classes
      // {A, B} with context sc give {A -> ref(sc), B -> ref(sc)}.
      b.append("if ($1 != null) {");
      b.append("  WeakReference weakSc = new WeakReference($2);");
      b.append("  Iterator _it = $1.iterator();");
      b.append("  while(_it.hasNext()) {");
      b.append("    Class klass = (Class)_it.next();");
      b.append("    servletContexts.put(klass, weakSc);");
      b.append("  }");
      b.append("}");
      m.insertBefore(b.toString());
    }

    // Checked at weave time. Without getServiceLocator... rather, without getServiceRegistration
    // support, the generated method only logs and does nothing more when the mapping is absent.
    boolean useServletRegistration = JavassistUtil.hasDeclaredMethod(pool, "javax.servlet.ServletContext", "getServletRegistration");
    {
      StringBuilder b = new StringBuilder();
      b.append("public void reloadApplicationPaths(Class klass, ServletContext sc) {");
      b.append("  ApplicationPath ap = klass.getAnnotation(ApplicationPath.class);");
      // A class without @ApplicationPath has no path to remap.
      b.append("  if (ap == null) {");
      b.append("    return;");
      b.append("  }");
      b.append("  _log.info(\"Reloading application paths for \" + klass + \" in \" + sc);");
      b.append("  String mapping = createMappingPath(ap);");
      // Nothing changes when the computed mapping is already present in the context.
      b.append("  if (!mappingExists(sc, mapping)) {");
      if (useServletRegistration) {
        b.append("    ServletRegistration$Dynamic dsr = (ServletRegistration$Dynamic)sc.getServletRegistration(klass.getName());");
        b.append("    if (dsr != null) {");
        // Only RebelServletRegistration instances are re-mapped; any other registration is left as
        // it is.
        b.append("      if (dsr instanceof RebelServletRegistration) {");
        // oldMapping is null the first time a class is remapped, because knownApplicationPaths is
        // written only below.
        b.append("        String oldMapping = (String)knownApplicationPaths.get(klass);");
        b.append("        RebelServletRegistration rdsr = (RebelServletRegistration)dsr;");
        b.append("        if (rdsr.isRemoveSupported()) {");
        b.append("          _log.info(\"Removing mapping '{}'\", new Object[] { oldMapping });");
        b.append("          rdsr.removeMapping(oldMapping);");
        b.append("        }");
        // The new mapping is stored so that the next remap removes it as the old one.
        b.append("        rdsr.jrAddMapping(new String[] { mapping });");
        b.append("        knownApplicationPaths.put(klass, mapping);");
        b.append("        _log.info(\"Mapping added: '{}' -> '{}' in '{}'\", new Object[] {oldMapping, mapping, rdsr});");
        b.append("      }");
        b.append("    } else {");
        b.append("      _log.error(\"Couldn't find 'dsr' for this application.\");");
        b.append("    }");
      }
      b.append("  }");
      b.append("}");
      cc.addMethod(CtNewMethod.make(b.toString(), cc));
    }
    {
      StringBuilder b = new StringBuilder();
      b.append("public void onClassEvent(int event, Class klass) {");
      // The event type is not inspected. Classes not recorded by onStartup, or whose context has
      // been collected, are ignored.
      b.append("  WeakReference weakSc = (WeakReference)servletContexts.get(klass);");
      b.append("  if (weakSc != null) {");
      b.append("    ServletContext sc = (ServletContext)weakSc.get();");
      b.append("    if (sc != null) {");
      b.append("      reloadApplicationPaths(klass, sc);");
      b.append("    }");
      b.append("  }");
      b.append("}");
      cc.addMethod(CtMethod.make(b.toString(), cc));
    }
    {
      StringBuilder b = new StringBuilder();
      b.append("public void onReload(Set c, RebelServletContext ctx) {");
      b.append("  LoggerFactory.getLogger(\"Jersey2\").info(\"JerseyServletContainerInitializer {} reloaded with classes {}\", this, c);");
      // The map stays locked while the collection for ctx is read and iterated, and each wrapped
      // config in it receives the full set of reloaded classes.
      b.append("  synchronized (wrappedResourceConfigs) {");
      b.append("    Collection l = (Collection)wrappedResourceConfigs.get(ctx);");
      b.append("    if (l != null) {");
      b.append("      for (Iterator it = l.iterator(); it.hasNext();) {");
      b.append("        JrWrappingResourceConfig o = (JrWrappingResourceConfig)it.next();");
      b.append("        o.addClasses(c);");
      b.append("      }");
      b.append("    }");
      b.append("  }");
      b.append("}");
      cc.addMethod(CtMethod.make(b.toString(), cc));
    }

    // One editor instance rewrites both servlet-adding methods below.
    JerseyServletContainerInitializerEditor editor = new JerseyServletContainerInitializerEditor(this);
    {
      CtMethod m = cc.getDeclaredMethod("addServletWithApplication");
      // The context and application class arguments are copied into fixed-name locals at entry, so
      // code the editor weaves into the body can refer to them.
      m.addLocalVariable("jrSc", pool.get("java.lang.Object"));
      m.addLocalVariable("jrAppClass", pool.get("java.lang.Object"));
      m.insertBefore("jrSc = $1; jrAppClass = $2;");
      m.instrument(editor);
    }
    {
      CtMethod m = cc.getDeclaredMethod("addServletWithExistingRegistration");
      m.addLocalVariable("jrSc", pool.get("java.lang.Object"));
      m.addLocalVariable("jrAppClass", pool.get("java.lang.Object"));
      // Here the application class is the third argument, not the second.
      m.insertBefore("jrSc = $1; jrAppClass = $3;");
      m.instrument(editor);
    }
  }
}
