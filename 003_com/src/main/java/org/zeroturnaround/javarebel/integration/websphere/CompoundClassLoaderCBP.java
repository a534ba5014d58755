/*
 * Instruments a compound class loader so the integration can use it as a class and resource
 * source. Constructors register it, dispose unregisters it, and addProviders triggers
 * reinitialization. Class lookups try reloadable classes first, resource lookups return replaced
 * resources, getClassPath gains the integration's URLs, and the class bytes that pass through the
 * class-finding method get jump code. process decides once, from the preDefinePlugins field,
 * whether to do incremental processing, and passes that flag to the helpers. In that case it adds
 * a second interface, a weak processor reference and a thread-local guard, so the loader can apply
 * its own pre-define plugins as a bytecode processor. Many helpers catch NotFoundException so that
 * a loader lacking a method is skipped.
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
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompoundClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Cached Class objects, each filled by class$ on first use and used only for their names inside
   * generated source.
   */
  static Class class$org$zeroturnaround$javarebel$ClassResourceSource;
  static Class class$org$zeroturnaround$javarebel$ClassBytecodeProcessor;
  static Class class$org$zeroturnaround$javarebel$integration$util$WeakUtil;
  static Class class$org$zeroturnaround$javarebel$integration$util$NopSet;
  static Class class$org$zeroturnaround$javarebel$integration$util$NopMap;
  static Class class$java$lang$String;
  static Class class$java$util$Vector;
  static Class class$java$lang$ThreadLocal;

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
  throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // The incremental steps depend on the loader declaring its own preDefinePlugins field.
    boolean incrementalProcessing = this.hasField(ctClass, "preDefinePlugins");
    ctClass.addInterface(cp.get(((class$org$zeroturnaround$javarebel$ClassResourceSource == null ? (class$org$zeroturnaround$javarebel$ClassResourceSource = CompoundClassLoaderCBP.class$("org.zeroturnaround.javarebel.ClassResourceSource")) : class$org$zeroturnaround$javarebel$ClassResourceSource)).getName()));
    if (incrementalProcessing)
      ctClass.addInterface(cp.get(((class$org$zeroturnaround$javarebel$ClassBytecodeProcessor == null ? (class$org$zeroturnaround$javarebel$ClassBytecodeProcessor = CompoundClassLoaderCBP.class$("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : class$org$zeroturnaround$javarebel$ClassBytecodeProcessor)).getName()));
    // processCreation must run before processDisposing, because it adds the __weakRefToCBP field
    // that the injected dispose code reads.
    processCreation(cp, ctClass, incrementalProcessing);
    processDisposing(ctClass, incrementalProcessing);
    processUpdating(ctClass);
    processClassLoading(ctClass);
    processResourceFinding(cp, ctClass);
    processMultipleResourceFinding(cp, ctClass);
    processClassPath(cp, ctClass);
    // This runs last, so its insertBefore code on findClass and localFindClass lands ahead of the
    // lookups inserted by processClassLoading, and __monitor is cleared before they run.
    if (incrementalProcessing)
      implementClassBytecodeProcessor(cp, ctClass);
  }

  private void processCreation(ClassPool cp, CtClass ctClass, boolean incrementalProcessing)
  throws CannotCompileException {
    // Collects the statements that one insertAfter adds to each constructor that calls super.
    StringBuffer code = new StringBuffer();
    code.append("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    if (incrementalProcessing) {
      // The field initializer wraps the loader with WeakUtil.weakCBP, and the integration receives
      // that wrapper rather than the loader itself.
      ctClass.addField(CtField.make("private final " + (class$org$zeroturnaround$javarebel$ClassBytecodeProcessor == null ? (class$org$zeroturnaround$javarebel$ClassBytecodeProcessor = CompoundClassLoaderCBP.class$("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : class$org$zeroturnaround$javarebel$ClassBytecodeProcessor).getName() + " __weakRefToCBP = " + (class$org$zeroturnaround$javarebel$integration$util$WeakUtil == null ? (class$org$zeroturnaround$javarebel$integration$util$WeakUtil = CompoundClassLoaderCBP.class$("org.zeroturnaround.javarebel.integration.util.WeakUtil")) : class$org$zeroturnaround$javarebel$integration$util$WeakUtil).getName() + ".weakCBP(this);", ctClass));
      code.append("IntegrationFactory.getInstance().addIntegrationProcessor($0, __weakRefToCBP, true);");
    }
    // When present, badResources and resourceRequestCache are overwritten after construction with
    // NopSet and a synchronized NopMap, replacing whatever the original constructor stored.
    if (this.hasField(ctClass, "badResources"))
      code.append("badResources = new " + (class$org$zeroturnaround$javarebel$integration$util$NopSet == null ? (class$org$zeroturnaround$javarebel$integration$util$NopSet = CompoundClassLoaderCBP.class$("org.zeroturnaround.javarebel.integration.util.NopSet")) : class$org$zeroturnaround$javarebel$integration$util$NopSet).getName() + "();");
    if (this.hasField(ctClass, "resourceRequestCache"))
      code.append("resourceRequestCache = Collections.synchronizedMap(new " + (class$org$zeroturnaround$javarebel$integration$util$NopMap == null ? (class$org$zeroturnaround$javarebel$integration$util$NopMap = CompoundClassLoaderCBP.class$("org.zeroturnaround.javarebel.integration.util.NopMap")) : class$org$zeroturnaround$javarebel$integration$util$NopMap).getName() + "());");
    CtConstructor[] constrs = ctClass.getConstructors();
    for (int i = 0; i < constrs.length; i++)
      if (constrs[i].callsSuper())
        constrs[i].insertAfter(code.toString());
  }

  private void processDisposing(CtClass ctClass, boolean incrementalProcessing)
  throws CannotCompileException {
    try {
      // Because each insertBefore goes in front of the previous one, the processor is removed
      // before the loader is unregistered. A missing dispose is only logged.
      ctClass.getDeclaredMethod("dispose").insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");
      if (incrementalProcessing)
        ctClass.getDeclaredMethod("dispose").insertBefore("IntegrationFactory.getInstance().removeIntegrationProcessor(__weakRefToCBP);");
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().error(e);
    }
  }

  private void processUpdating(CtClass ctClass)
  throws CannotCompileException {
    try {
      // A loader without addProviders is left as it is.
      ctClass.getDeclaredMethod("addProviders").insertAfter("{   IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
    }
  }

  private void processClassLoading(CtClass ctClass)
  throws CannotCompileException {
    try {
      // For findClass(String, boolean), a ClassNotFoundException from the integration is rethrown
      // only when $2 is true; otherwise the original body runs.
      ctClass.getMethod("findClass", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertBefore("{  Class result = findLoadedClass($1);  if (result != null)    return result;  try {    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;  }  catch (java.lang.ClassNotFoundException e) {    if ($2)      throw e;  }}");
    } catch (NotFoundException e) {
    }
    try {
      // The localFindClass variant always swallows ClassNotFoundException and falls through to the
      // original code.
      ctClass.getDeclaredMethod("localFindClass").insertBefore("{  Class result = findLoadedClass($1);  if (result != null)    return result;  try {    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;  }  catch (java.lang.ClassNotFoundException e) {  }}");
    } catch (NotFoundException e) {
    }
    // Maps a class name to its resource path; for example, "a.b.C" becomes "a/b/C.class".
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return ResourceUtil.asResource(findResource(className.replace('.', '/') + \".class\"));}", ctClass));
  }

  private void processResourceFinding(ClassPool cp, CtClass ctClass)
  throws CannotCompileException, NotFoundException {
    try {
      CtMethod method = ctClass.getDeclaredMethod("findResource", cp.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = CompoundClassLoaderCBP.class$("java.lang.String")) : class$java$lang$String).getName() }));
      // META-INF/persistence.xml is never redirected; any other replaced name returns the
      // integration's URL.
      method.insertBefore("{  if (!\"META-INF/persistence.xml\".equals($1)) {    Integration integration = IntegrationFactory.getInstance();    if (integration.isResourceReplaced($0, $1))      return integration.findResource($0, $1);  }}");
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().error(e);
    }
    try {
      CtMethod method = ctClass.getDeclaredMethod("localGetResourceAsStream");
      // Replaced resources are served as a raw stream opened from the integration's URL.
      method.insertBefore("{  Integration integration = IntegrationFactory.getInstance();  if (integration.isResourceReplaced($0, $1)) {    URL url = integration.findResource($0, $1);    return ResourceUtil.asRawInputStream(url);  }}");
    } catch (NotFoundException e) {
    }
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return ResourceUtil.asResource(findResource(name));}", ctClass));
    // Records the last file passed to classLoadedFromFile; unlike the lookups above, a missing
    // classLoadedFromFile throws here and stops process.
    ctClass.addField(CtField.make("private File lastClassLoadedFromFile = null;", ctClass));
    CtMethod method = ctClass.getDeclaredMethod("classLoadedFromFile");
    method.insertAfter("lastClassLoadedFromFile = $1;");
    CtMethod convertorMethod = null;
    // Prefers localFindClass and falls back to findClass(String, boolean); a loader with neither
    // method makes this throw.
    try {
      convertorMethod = ctClass.getDeclaredMethod("localFindClass");
    } catch (NotFoundException e) {
      convertorMethod = ctClass.getDeclaredMethod("findClass", cp.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = CompoundClassLoaderCBP.class$("java.lang.String")) : class$java$lang$String).getName(), boolean.class.getName() }));
    }
    convertorMethod.instrument(new ClassBytesConvertor() { 

      // Adds jump code to the class and returns the new bytes; if that fails, it logs the error
      // and returns the unchanged bytes so loading still goes ahead.
      protected byte[] convertClassBytes(byte[] classBytes, CtClass clazz) throws Exception {
        try {
          clazz.instrument(CompoundClassLoaderCBP.this.getJRebelJumpCreator(classBytes, null));
          return clazz.toBytecode();
          } catch (Exception e) {
          LoggerFactory.getLogger("WebSphere").error("Failed to add JRebel jump code:", e);
        }
        return classBytes;

      }
    });
  }

  private void processMultipleResourceFinding(ClassPool cp, CtClass ctClass)
  throws CannotCompileException {
    try {
      // Two method shapes are handled: findResources(String, Vector) fills the Vector and returns,
      // while the fallback findResources(String) returns an Enumeration. Each shape gets a
      // matching getLocalResources, and when neither shape exists, no getLocalResources is added.
      CtMethod method = ctClass.getDeclaredMethod("findResources", cp.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = CompoundClassLoaderCBP.class$("java.lang.String")) : class$java$lang$String).getName(), (class$java$util$Vector == null ? (class$java$util$Vector = CompoundClassLoaderCBP.class$("java.util.Vector")) : class$java$util$Vector).getName() }));
      method.insertBefore("{  if (!\"META-INF/persistence.xml\".equals($1)) {    Integration integration = IntegrationFactory.getInstance();    if (integration.isResourceReplaced($0, $1)) {      for (Enumeration en = integration.findResources($0, $1); en.hasMoreElements() ;)        $2.add(en.nextElement());      return;    }  }}");
      ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  Vector result = new Vector();  findResources(name, result);  return ResourceUtil.asResources(result);}", ctClass));
    } catch (NotFoundException e) {
      try {
        CtMethod method = ctClass.getDeclaredMethod("findResources", cp.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = CompoundClassLoaderCBP.class$("java.lang.String")) : class$java$lang$String).getName() }));
        method.insertBefore("{  if (!\"META-INF/persistence.xml\".equals($1)) {    Integration integration = IntegrationFactory.getInstance();    if (integration.isResourceReplaced($0, $1))      return integration.findResources($0, $1);  }}");
        ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return ResourceUtil.asResources(findResources(name));}", ctClass));
      } catch (NotFoundException e2) {
      }
    }
  }

  private void processClassPath(ClassPool cp, CtClass ctClass)
  throws CannotCompileException, NotFoundException {
    // $_ is the original class path; the integration's URLs are turned into a class path string
    // and combined with it, passed as the first argument.
    ctClass.getDeclaredMethod("getClassPath").insertAfter("{  Integration integration = IntegrationFactory.getInstance();  URL[] urls = integration.getRebelURLs($0, false);  String cp = ResourceUtil.toClassPath(urls);  $_ = ResourceUtil.concatClassPath(cp, $_);}");
  }

  private void implementClassBytecodeProcessor(ClassPool cp, CtClass ctClass)
  throws CannotCompileException, NotFoundException {
    // __monitor is a per-thread flag that is TRUE while _defineClass runs on that thread and null
    // otherwise.
    ctClass.addField(new CtField(cp.get((class$java$lang$ThreadLocal == null ? (class$java$lang$ThreadLocal = CompoundClassLoaderCBP.class$("java.lang.ThreadLocal")) : class$java$lang$ThreadLocal).getName()), "__monitor", ctClass), "new " + (class$java$lang$ThreadLocal == null ? (class$java$lang$ThreadLocal = CompoundClassLoaderCBP.class$("java.lang.ThreadLocal")) : class$java$lang$ThreadLocal).getName() + "()");
    try {
      ctClass.getMethod("findClass", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertBefore("{  __monitor.set(null);}");
    } catch (NotFoundException e) {
    }
    try {
      ctClass.getDeclaredMethod("localFindClass").insertBefore("{  __monitor.set(null);}");
    } catch (NotFoundException e) {
    }
    ctClass.getDeclaredMethod("_defineClass").insertBefore("{  __monitor.set(Boolean.TRUE);}");
    // The second argument makes this a finally block, so the flag is cleared even when
    // _defineClass throws.
    ctClass.getDeclaredMethod("_defineClass").insertAfter("{  __monitor.set(null);}", true);
    // Runs each plugin in list order, feeding each output into the next, but only when plugins
    // exist and the current thread is not inside _defineClass. It passes a CodeSource with a null
    // location and null certificates.
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {  if ($0.preDefinePlugins.size() > 0 && __monitor.get() == null) {    java.security.CodeSource cs = new java.security.CodeSource(null, (java.security.cert.Certificate[]) null);    for (int j = 0; j < $0.preDefinePlugins.size(); ++j) {      com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin plugin =        (com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin) $0.preDefinePlugins.get(j);      bytecode = plugin.transformClass(classname, bytecode, cs, $0);    }  }  return bytecode;}", ctClass));
    CtMethod method = ctClass.getDeclaredMethod("addPreDefinePlugin");
    // Logs the identities of the plugin and the loader for each plugin added, when logging is
    // enabled.
    method.insertBefore("Logger log = LoggerFactory.getInstance();if (log.isEnabled())  log.log(\"new predefined plugin \" + MiscUtil.identityToString($1) + \" for \" +  MiscUtil.identityToString($0));");
  }

  /**
   * Checks only fields declared by this class itself, not inherited ones.
   */
  private boolean hasField(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Resolves a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, keeping
   * the original as its cause.
   */
  static  Class class$(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
