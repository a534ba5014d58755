/*
 * Instruments the module class loader in three steps. First, it implements RefreshableModule by
 * combining the refresh state of its resource loaders. Second, it asks the integration for
 * replaced resources and reloadable classes before its own local lookups. Third, it becomes a
 * ClassBytecodeProcessor that runs its transformer on class bytes, unless that class is being
 * defined by this same loader at that moment. process runs these steps in order, and the second
 * and third steps both edit defineClass. The refresh state built here is what the refresh injected
 * by ModuleCBP reads through its cast to RefreshableModule.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ConstructorCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * org.jboss.modules
 * Lets JRebel serve reloadable classes and resources from the module class loader.
 */
public class ModuleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("org.jboss.modules");
    pool.importPackage("org.jboss.as.server.deployment.module");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    processAddingClasses(pool, cc);
    processFinding(pool, cc);
    processBytecodeProcessors(pool, cc);
  }

  private void processAddingClasses(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {

    pool.importPackage("org.zeroturnaround.javarebel.integration.jboss7");

    // The field stays null until jrProcessResources first runs, and jrCanRefresh reports false
    // while it is null or empty.
    cc.addInterface(pool.get(RefreshableModule.class.getName()));
    cc.addField(CtField.make("private volatile RefreshableModule[] refreshableResources = null;", cc));

    // jrProcessResources - collects the resource loaders that can report changes
    cc.addMethod(CtNewMethod.make("private void jrProcessResources() {" +
            "  ResourceLoader[] loaders = getResourceLoaders();" +
            "  List list = new ArrayList();" +
            "  for (int i = 0; i < loaders.length; i++){" +
            "    if (loaders[i] instanceof RefreshableModule && ((RefreshableModule)loaders[i]).jrCanRefresh()) {" +
            "      list.add(loaders[i]);" +
            "    }" +
            "  }" +
            "  refreshableResources = list.toArray(new RefreshableModule[0]);" +
            "}", cc));

    // jrDoRefresh depends on this check, so it never iterates over a null array.
    cc.addMethod(CtMethod.make("public boolean jrCanRefresh() {" +
            "  return refreshableResources != null && refreshableResources.length > 0;" +
            "}", cc));

    // The loop uses |= rather than ||, so every refreshable loader is polled. For example, results
    // false, true, false give true only after all three loaders have been called.
    cc.addMethod(CtMethod.make("public boolean jrDoRefresh() {" +
            "  if (!jrCanRefresh()){" +
            "    return false;" +
            "  }" +
            "  boolean dirty = false;" +
            "  for (int i = 0; i < refreshableResources.length; i++) {" +
            "    dirty |= refreshableResources[i].jrDoRefresh();" +
            "  }" +
            "  return dirty;" +
            "}", cc));

    // Only constructors that call super receive the hook. A constructor that delegates through
    // this(...) reaches one that does, so the list is built once per instance.
    CtConstructor[] cs = cc.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("jrProcessResources();");
      }
    }

    // Replacing the resource loaders would leave a stale refreshable list, so the list is rebuilt
    // after the original body runs. The array parameter is given in descriptor form.
    cc.getDeclaredMethod("setResourceLoaders", pool.get(new String[]{"[Lorg.jboss.modules.ResourceLoaderSpec;"})).insertAfter("jrProcessResources();");
  }

  private void processFinding(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // When the integration reports the name as replaced, the method returns URLResource objects
    // built from the integration's URLs and skips the original lookup. An empty enumeration still
    // returns an empty list.
    cc.getDeclaredMethod("loadResourceLocal", pool.get(new String[]{String.class.getName()})).insertBefore(
      "{\n" +
        "  Integration integration = IntegrationFactory.getInstance();\n" +
        "  if (integration.isResourceReplaced($0, $1)) {\n" +
        "    Enumeration iter = integration.findResources($0, $1);" +
        "    List resources = new ArrayList();" +
        "    while (iter.hasMoreElements()) {" +
        "      java.net.URL rebelUrl = (java.net.URL) iter.nextElement();" +
        "      resources.add(new org.jboss.modules.URLResource(rebelUrl));" +
        "    }" +
        "    return resources;" +
        "  }\n" +
        "}");
    // The lookup matches the exact (String, boolean) signature. $2 in the injected code is the
    // boolean that asks for resolveClass.
    CtMethod m = cc.getDeclaredMethod("loadClassLocal", new CtClass[]{pool.get(String.class.getName()), pool.get(boolean.class.getName())});
    // __className is stored on entry so that the NoClassDefFoundError edit below can log the
    // requested name from any point in the method.
    m.addLocalVariable("__className", pool.get(String.class.getName()));
    // Checks for an already loaded class, then a reloadable one; null falls through to the
    // original lookup. A NoClassDefFoundError whose class is under com.talnolio.javarebel is
    // rethrown as is; any other is wrapped in a LinkageError naming the slash path and the module.
    // On any other LinkageError, a class loaded by then is returned instead.
    m.insertBefore(
      "{\n" +
        "  __className = $1;\n" +
        "  try {\n" +
        "    Class result = findLoadedClass($1);\n" +
        "    if (result == null)\n" +
        "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);\n" +
        "    if (result != null) {\n" +
        "      if ($2) {\n" +
        "        resolveClass(result);\n" +
        "      }\n" +
        "      return result;\n" +
        "    }\n" +
        "  }\n" +
        "  catch (NoClassDefFoundError e) {\n" +
        "    if (e.getClass().getName().startsWith(\"com.talnolio.javarebel\"))\n" +
        "      throw e;\n" +
        "    LinkageError ne = new LinkageError(\"Failed to link \" + ($1 == null ? \"null\" : $1.replace('.', '/')) + \" (\" + module + \")\");\n" +
        "    ne.initCause(e);\n" +
        "    throw ne;\n" +
        "  }\n" +
        "  catch (LinkageError e) {\n" +
        "    Class result = findLoadedClass($1);\n" +
        "    if (result != null) {\n" +
        "      if ($2) {\n" +
        "        resolveClass(result);\n" +
        "      }\n" +
        "      return result;\n" +
        "    }\n" +
        "    throw e;\n" +
        "  }\n" +
        "}");
    // Each construction of a NoClassDefFoundError in loadClassLocal still creates the same error,
    // then adds a trace of the requested class name.
    m.instrument(new ExprEditor() {
      public void edit(NewExpr m) throws CannotCompileException {
        if (!NoClassDefFoundError.class.getName().equals(m.getClassName())) {
          return;
        }
        m.replace("" +
          "{" +
          "  $_ = $proceed($$);" +
          "  " + LoggerFactory.class.getName() + ".getLogger(\"Jboss7.classloader\").trace(\"Cannot load: {}\", __className);" +
          "}");
      }
    });

    // Within defineClass, each findClass call first tries findReloadableClass with the same loader
    // and first argument. The original findClass runs only when that returns null, and the result
    // is traced when a reloadable class is used.
    cc.getDeclaredMethod("defineClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findClass".equals(m.getMethodName())) {
          m.replace("" +
            "Class __definedClass = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "if (__definedClass == null) {" +
            "  __definedClass = $proceed($$);" +
            "} else {" +
            "  " + LoggerFactory.class.getName() + ".getLogger(\"Jboss7.classloader\").trace(\"Reloadable class {}.{} replaced\", __definedClass.getClassLoader(), $1);" +
            "}" +
            "$_ = __definedClass;");
        }
      }
    });

    cc.getDeclaredMethod("setResourceLoaders", pool.get(new String[]{"org.jboss.modules.Paths", "org.jboss.modules.ResourceLoaderSpec[]"}))
      .instrument(new ExprEditor() {
        // The matched super call is rewritten to the same super call by parameter name. When specs
        // is not null, it is followed by one trace line for the loader and one for each spec.
        public void edit(ConstructorCall cc) throws CannotCompileException {
          if (cc.isSuper()) {
            cc.replace("super(loader, module, paths, specs);" +
              " if (specs != null) {" +
              "  " + LoggerFactory.class.getName() + ".getLogger(\"Jboss7.resources\").trace(\"Changing: {} ({})\", new Object[]{this, module.getName()});" +
              "  for (int i = 0; i < specs.length; i++){" +
              "    " + LoggerFactory.class.getName() + ".getLogger(\"Jboss7.resources\").trace(\"   - spec: {}\", specs[i]);" +
              "  }" +
              "}");
          }
        }
      });
  }

  private void processBytecodeProcessors(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // the class loader also acts as a bytecode processor for its own classes
    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    CtConstructor[] cs = cc.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      CtConstructor c = cs[i];
      if (c.callsSuper()) {
        // The loader is registered through the wrapper returned by WeakUtil.weakCBP rather than
        // directly as $0.
        c.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);");
      }
    }

    // the class being defined is keyed by its path and the loader's identity hash
    CtMethod defineClM = cc.getDeclaredMethod("defineClass");
    // The key is the slash path followed by the loader's identity hash, with no separator; "a.b.C"
    // with hash 1234 gives "a/b/C1234". enter, exit and the isActive check in process all build
    // the key the same way, so they must stay in step.
    defineClM.addLocalVariable("__identity", pool.get(String.class.getName()));
    defineClM.insertBefore("{__identity = $1.replace('.', '/') + System.identityHashCode($0);" +
      MonitorUtil.class.getName() + ".enter(__identity);}");
    // Each findClass call is replaced by an equivalent call that assigns its result to $_.
    defineClM.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findClass".equals(m.getMethodName())) {
          m.replace("{ $_ = $proceed($$); }");
        }
      }
    });

    // in case of exceptions, exit the block as well
    defineClM.insertAfter(MonitorUtil.class.getName() + ".exit($1.replace('.', '/') + System.identityHashCode($0));", true);

    // While this loader is defining a class, process returns that class's bytes unchanged.
    // Otherwise it calls transformer.transform with this loader, the slash name, null for the
    // redefined class and protection domain, and the bytes; a null result keeps the input bytes.
    cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
      "  if (" + MonitorUtil.class.getName() + ".isActive(classname.replace('.', '/') + System.identityHashCode($0)) ) {" +
      "    return bytecode;" +
      "  }" +
      "  if (this.transformer != null) {" +
      "   byte[] newBytes = this.transformer.transform(this, classname.replace('.', '/'), null, null, bytecode);" +
      "   if (newBytes != null)" +
      "     bytecode = newBytes;" +
      "  }" +
      "  return bytecode; " +
      "}", cc));
  }

}
