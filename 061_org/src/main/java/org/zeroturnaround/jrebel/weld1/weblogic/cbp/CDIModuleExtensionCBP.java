/*
 * Rewrites the server's CDI module extension class with Javassist so that bean archive scanning is
 * bracketed by enterMonitor/exitMonitor calls on a JrInjectionArchiveCompanion and can be repeated
 * later. This covers both the war itself and each jar under WEB-INF/lib. process first patches the
 * embedded-jar scanning method, then the WEB-INF/classes listing, then web module archive
 * creation. Two nested callback classes are generated and defined in the target class loader
 * before the methods that instantiate them are edited. Each callback keeps the arguments of the
 * original loader call, and its rescan() re-runs that static loader with those same arguments.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld1.weblogic.JrInjectionArchiveCompanion;
import org.zeroturnaround.jrebel.weld1.weblogic.WLUtils;

public class CDIModuleExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Used only to report that neither embedded-jar scanning method exists.
     */
    private static final Logger log = LoggerFactory.getLogger("Weld");

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Short class names in the injected source strings resolve against these packages.
        // Examples are URL, List, ZipEntry, ModuleContext, Source, RebelSource and
        // CDIModuleExtension; dropping a package makes the snippets that use it fail to compile.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("com.talnolio.javarebel.util.monitor");
        cp.importPackage("org.zeroturnaround.jrebel.weld1");
        cp.importPackage("org.zeroturnaround.jrebel.weld1.weblogic");
        cp.importPackage("weblogic.utils.classloaders");
        cp.importPackage("com.oracle.injection.integration");
        cp.importPackage("weblogic.application");
        cp.importPackage("java.util.zip");
        cp.importPackage("java.net");
        cp.importPackage("java.util");

        // add logic to monitor embedded jar scanning
        boolean is1212 = false;
        // A missing loadEmbeddedInjectionArchives selects the is1212 path, which patches
        // makeInjectionArchivesForResourceType instead. The same flag later picks which
        // WEB-INF/classes method gets patched.
        CtMethod loadEmbeddedInjectionArchivesMethod = JavassistUtil.getDeclaredMethod(ctClass, "loadEmbeddedInjectionArchives");
        if (loadEmbeddedInjectionArchivesMethod == null) {
            is1212 = true;
            loadEmbeddedInjectionArchivesMethod = JavassistUtil.getDeclaredMethod(ctClass, "makeInjectionArchivesForResourceType");
        }

        if (loadEmbeddedInjectionArchivesMethod != null) {
            String origMethodName = null;
            if (is1212) {
                // 12.1.2
                origMethodName = "__" + loadEmbeddedInjectionArchivesMethod.getName();
                // The copy is taken before any local, guard or editor is applied, so the
                // "__"-prefixed method keeps the untouched body. For example,
                // makeInjectionArchivesForResourceType is duplicated as
                // __makeInjectionArchivesForResourceType.
                CtMethod origMethod = CtNewMethod.copy(loadEmbeddedInjectionArchivesMethod, origMethodName, ctClass, null);
                ctClass.addMethod(origMethod);
            }
            // These locals pass state between separate injected call sites within one invocation:
            // the current companion, the URL seen before getEntry, and the loader returned by
            // getClassLoader.
            loadEmbeddedInjectionArchivesMethod.addLocalVariable("_injectionArchiveCompanion", cp.get(JrInjectionArchiveCompanion.class.getName()));
            loadEmbeddedInjectionArchivesMethod.addLocalVariable("_URL", cp.get("java.net.URL"));
            loadEmbeddedInjectionArchivesMethod.addLocalVariable("_rebelXMLURL", cp.get("java.net.URL"));
            loadEmbeddedInjectionArchivesMethod.addLocalVariable("_ClassLoader", cp.get(ClassLoader.class.getName()));
            if (is1212) {
                // Calls whose fourth argument does not end with beans.xml are handed, with the
                // same arguments, to the unpatched copy and return early. Only beans.xml scans
                // therefore reach the instrumented body.
                loadEmbeddedInjectionArchivesMethod.insertBefore("if (!$4.endsWith(\"beans.xml\")) {  " + origMethodName + "($$);  return;}");
            }
            // Generated and defined before instrumenting, because the
            // loadBeanClassesFromEmbeddedJar replacement below names it by simple name.
            final CtClass callbackClass = generateLibCallbackClass(cp, cl, ctClass);
            loadEmbeddedInjectionArchivesMethod.instrument(new ExprEditor() {
                @Override
                public void edit(NewExpr e) throws CannotCompileException {
                    // Each WebInfLib archive is constructed inside the current companion's
                    // monitor. The finally block exits the monitor even when the constructor
                    // throws.
                    if ("com.oracle.injection.integration.CDIModuleExtension$WebInfLibInjectionArchive".equals(e.getClassName())) {
                        e.replace(
                                "{" +
                                "  try {" +
                                "    _injectionArchiveCompanion.enterMonitor();" +
                                "    $_ = $proceed($$);" +
                                "  } finally {" +
                                "    _injectionArchiveCompanion.exitMonitor();" +
                                "  }" +
                                "}");
                    }
                }

                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    // Resource lookups made during the scan run inside the resource monitor, with
                    // the same finally pairing.
                    if (m.getMethodName().equals("getResources")) {
                        m.replace(
                                "{" +
                                "  try {" +
                                "    MiscIntegrationFactory.getInstance().enterResourceMonitor();" +
                                "    $_ = $proceed($$);" +
                                "  } finally {" +
                                "    MiscIntegrationFactory.getInstance().exitResourceMonitor();" +
                                "  }" +
                                "}");
                    } else if (m.getMethodName().equals("getClassLoader")) {
                        // The result is returned unchanged and also kept in _ClassLoader.
                        m.replace(
                                "{" +
                                "  $_ = $proceed($$);" +
                                "  _ClassLoader = $_;" +
                                "}");
                    } else if (m.getMethodName().equals("isBeansXmlPartOfWebInfLib") || m.getMethodName().equals("residesInWebInfLib")) {
                        // The first argument of either check is recorded as the archive URL.
                        // getEntry's replacement reads it, so one of these checks must run earlier
                        // in the same invocation.
                        m.replace("{  _URL = $1;  $_ = $proceed($$);}");
                    } else if (m.getMethodName().equals("getEntry")) {
                        // After the entry lookup, a fresh WebInfLib companion is built for the
                        // recorded URL, overwriting whatever companion the local held before.
                        m.replace(
                                "{" +
                                "  $_ = $proceed($$);" +
                                "  _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createWebInfLibCompanion(_URL);" +
                                "}");
                    } else if (m.getMethodName().equals("loadBeanClassesFromEmbeddedJar")) {
                        // The facade is built from this call's own arguments, so the generated
                        // constructor must accept (ModuleContext, ZipEntry). It is registered as
                        // the rescan callback before the original load runs under the monitor.
                        m.replace(
                                "{" +
                                "  try {" +
                                "    _injectionArchiveCompanion.enterMonitor();" +
                                callbackClass.getSimpleName() + " facade = new " + callbackClass.getSimpleName() + "($$);" +
                                "    _injectionArchiveCompanion.setRescanCallback(facade);" +
                                "    $_ = $proceed($$);" +
                                "  } finally {" +
                                "    _injectionArchiveCompanion.exitMonitor();" +
                                "  }" +
                                "}");
                    }
                }
            });
        } else {
            // Only the embedded-jar patching is skipped here; the WEB-INF/classes and web module
            // steps below still run.
            log.info("loadEmbeddedInjectionArchives not found");
        }

        // append rebel classes to the WEB-INF/classes entries
        CtMethod method;
        if (!is1212) {
            method = ctClass.getDeclaredMethod("loadManagedBeanClassesFromWebArchive");
        } else {
            method = ctClass.getDeclaredMethod("getWebInfClassesManagedBeanClasses");
        }
        // Every entries() call in the chosen method has its result passed through
        // WLUtils.appendRebelWebInfClasses, and the returned value is used in its place.
        method.instrument(new JavassistUtil.MethodCallReplaceEditor("entries", "$_ = " + WLUtils.class.getName() + ".appendRebelWebInfClasses($proceed($$));"));

        // add logic to monitor files for rescan war case
        final CtClass facadeClass = generateCallbackClass(cp, cl, ctClass);
        method = ctClass.getDeclaredMethod("createWebModuleInjectionArchive");
        method.addLocalVariable("_injectionArchiveCompanion", cp.get(JrInjectionArchiveCompanion.class.getName()));
        // Runs at method entry. It takes the servlet context only when extensionCtx is a
        // WebModuleIntegrationService, uses the URL of the first WEB-INF/beans.xml source or null
        // when there is none, and collects rebel sources from the module's virtual jar root files.
        // These feed the war companion used by the later edits.
        method.insertBefore(
                "{" +
                "  javax.servlet.ServletContext servletContext = null;" +
                "  if ((this.extensionCtx instanceof com.oracle.injection.spi.WebModuleIntegrationService)) {" +
                "    com.oracle.injection.spi.WebModuleIntegrationService webModuleIntegration = (com.oracle.injection.spi.WebModuleIntegrationService)this.extensionCtx;" +
                "    servletContext = webModuleIntegration.getServletContext();" +
                "   }" +
                "  URL beansXMLURL = null;" +
                "  List listOfSources = this.extensionCtx.getSources(\"WEB-INF/beans.xml\");" +
                "  if (!listOfSources.isEmpty()) {" +
                "   beansXMLURL = ((Source)listOfSources.get(0)).getURL();" +
                "  }" +
                "  RebelSource[] rebelSources = " + WLUtils.class.getName() + ".getRebelSources(this.modCtx.getVirtualJarFile().getRootFiles());" +
                "   _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createWarCompanion(beansXMLURL, rebelSources, servletContext);" +
                "}");
        method.instrument(new ExprEditor() {
            @Override
            public void edit(NewExpr e) throws CannotCompileException {
                // The web module archive is constructed inside the war companion's monitor,
                // exiting in finally.
                if ("com.oracle.injection.integration.WebModuleInjectionArchive".equals(e.getClassName())) {
                    e.replace("{" +
                            "  try {" +
                            "    _injectionArchiveCompanion.enterMonitor();" +
                            "    $_ = $proceed($$);" +
                            "  } finally {" +
                            "    _injectionArchiveCompanion.exitMonitor();" +
                            "  }" +
                            "}");
                }
            }
        });
        // As in the lib case, the facade receives this call's arguments, so generateCallbackClass
        // must produce a constructor with the same parameter list as this
        // loadManagedBeanClassesFromWebArchive variant.
        method.instrument(new JavassistUtil.MethodCallReplaceEditor("loadManagedBeanClassesFromWebArchive",
                "{" +
                "  try {" +
                "    _injectionArchiveCompanion.enterMonitor();" +
                facadeClass.getSimpleName() + " facade = new " + facadeClass.getSimpleName() + "($$);" +
                "    _injectionArchiveCompanion.setRescanCallback(facade);" +
                "    $_ = $proceed($$);" +
                "  } finally {" +
                "    _injectionArchiveCompanion.exitMonitor();" +
                "  }" +
                "}"));
    }

    private CtClass generateCallbackClass(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException, ClassNotFoundException {
        // Static nested class of the patched class; it implements JrBeanRescanCallback so the
        // companion can invoke rescan() later.
        CtClass callback = ctClass.makeNestedClass("JrWebBeanRescanCallback", true);
        callback.addInterface(cp.get("org.zeroturnaround.jrebel.weld1.weblogic.JrBeanRescanCallback"));

        callback.addField(CtField.make("private ModuleContext moduleContext = null;", callback));
        // This probes for a one-parameter ModuleContext overload. If it is found, a one-argument
        // constructor is generated; otherwise the two-argument form taking
        // ApplicationContextInternal is used, matching whichever overload the call site passes
        // through $$.
        if (JavassistUtil.hasDeclaredMethod(
                cp, ctClass, "loadManagedBeanClassesFromWebArchive", new String[] {"weblogic.application.ModuleContext"})) {
            callback.addConstructor(CtNewConstructor.make("public " + callback.getSimpleName() + "(ModuleContext moduleContext) {" +
                    "  this.moduleContext = moduleContext;" +
                    "}", callback));
            // The saved context is handed back to the static loader, so each rescan repeats the
            // original WEB-INF/classes scan.
            callback.addMethod(CtNewMethod.make("public List rescan() {" +
                    "  return CDIModuleExtension.loadManagedBeanClassesFromWebArchive(moduleContext);" +
                    "}", callback));
        } else {
            callback.addField(CtField.make("private ApplicationContextInternal applicationContextInternal = null;", callback));
            callback.addConstructor(CtNewConstructor.make("public " + callback.getSimpleName() + "(ModuleContext moduleContext, ApplicationContextInternal applicationContextInternal) {" +
                    "  this.moduleContext = moduleContext;" +
                    "  this.applicationContextInternal = applicationContextInternal;" +
                    "}", callback));
            callback.addMethod(CtNewMethod.make("public List rescan() {" +
                    "  return CDIModuleExtension.loadManagedBeanClassesFromWebArchive(moduleContext, applicationContextInternal);" +
                    "}", callback));
        }

        // Loaded without initialization from cl and passed as the neighbor, so the callback is
        // defined now in that loader, alongside the interface it implements.
        Class<?> neighbor = Class.forName("org.zeroturnaround.jrebel.weld1.weblogic.JrBeanRescanCallback", false, cl);
        cp.toClass(callback, neighbor, cl, null);
        return callback;
    }

    private CtClass generateLibCallbackClass(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException, ClassNotFoundException {
        CtClass callback = ctClass.makeNestedClass("JrWebLibBeanRescanCallback", true);
        callback.addInterface(cp.get("org.zeroturnaround.jrebel.weld1.weblogic.JrBeanRescanCallback"));

        // The two fields hold the arguments of the original loadBeanClassesFromEmbeddedJar call,
        // which rescan replays.
        callback.addField(CtField.make("private ModuleContext moduleContext = null;", callback));
        callback.addField(CtField.make("private ZipEntry zipEntry = null;", callback));
        callback.addConstructor(CtNewConstructor.make("public " + callback.getSimpleName() + "(ModuleContext moduleContext, ZipEntry zipEntry) {" +
                "  this.moduleContext = moduleContext;" +
                "  this.zipEntry = zipEntry;" +
                "}", callback));
        // Re-runs the embedded jar scan for the same module context and zip entry.
        callback.addMethod(CtNewMethod.make("public List rescan() {" +
                "  return CDIModuleExtension.loadBeanClassesFromEmbeddedJar(moduleContext, zipEntry);" +
                "}", callback));

        Class<?> neighbor = Class.forName("org.zeroturnaround.jrebel.weld1.weblogic.JrBeanRescanCallback", false, cl);
        cp.toClass(callback, neighbor, cl, null);
        return callback;
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // The processed bytes are never reused from the cache, so process runs on every load and
        // the callback classes are generated and defined each time.
        return CachingPolicy.NEVER;
    }
}
