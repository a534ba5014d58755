/*
 * Rewrites the server's EJB deployer class at load time with Javassist so deployed EJB modules can
 * follow class reloads. `process` imports packages for the injected source, adds a logger and
 * compile flag, and makes `compileIfNecessary` run a dummy compilation when the real one is
 * skipped. It then captures the EJB compiler and, on the experimental WebLogic 10 path, the naming
 * context and component creator. Last, it makes the deployer a `ClassEventListener` whose
 * `onClassEvent` recompiles changed classes and may reinitialize the module. The static `Class`
 * fields cache lookups whose class names are spliced into the injected source.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

public class EJBDeployerCBP extends JavassistClassBytecodeProcessor {
  /**
   * Filled lazily by the repeated `field == null ? field = classForName(...) : field` pattern, so
   * each class is looked up at most once per JVM; only `getName()` is used, to write fully
   * qualified names into generated source.
   */
  static Class jrApplicationContextClass;
  static Class jrEjbCompilerClass;
  static Class collectionClass;
  static Class classEventListenerClass;
  static Class weblogicUtilClass;
  static Class jrEjbModuleClass;
  static Class jrDeploymentInfoClass;
  static Class jrEjbComponentCreatorClass;
  
  /**
   * Gives `BeanInfoImpl` an empty `jrReinitialize` so the deployer's own `jrReinitialize`, which
   * calls `bi.jrReinitialize()` on each bean, compiles; it must run before that method is
   * generated.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass edrClass = cp.get("weblogic.ejb.container.deployer.BeanInfoImpl");
    edrClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", edrClass));
  }
  
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports let the injected source strings below use short names such as `File`,
    // `WeakReference`, `ArrayList`, `Context` and `ReloaderFactory`.
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("javax.naming");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.ejb.container.deployer");
    cp.importPackage("weblogic.ejb.container.interfaces");

    // The older deployer's methods take one more leading parameter, which shifts the `$n` indexes
    // used in the injected `compileIfNecessary` code.
    boolean isWeblogic8 = "weblogic.ejb20.deployer.EJBDeployer".equals(ctClass.getName());
    boolean isWeblogic10 = WeblogicUtil.isWeblogic10(cp);
    if (WeblogicPlugin.EXPERIMENTAL && isWeblogic10) {
      cp.importPackage("weblogic.ejb.container.deployer");
      
      prepareDependencies(cp, cl);
    }

    // The static logger is shared by every injected method; `errorEcho` is used so failures in
    // injected code are logged instead of breaking deployment.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance()"
        + ".productPrefix(\"Weblogic-EJBDeployer\");", ctClass));
    // Set by `compileJar` and cleared at the start of `compileIfNecessary`, so after that call it
    // tells whether a real compilation happened; `volatile` makes the write visible across
    // threads.
    ctClass.addField(CtField.make("private volatile boolean __compilerCalled;", ctClass));

    CtMethod compileMethod = ctClass.getDeclaredMethod("compileJar");
    compileMethod.insertBefore("__compilerCalled = true;");

    CtMethod cin = ctClass.getDeclaredMethod("compileIfNecessary");
    cin.insertBefore("__compilerCalled = false;");
    // When the server decided no compilation was needed, a compilation is still forced into the
    // compiler cache directory with an empty list. With the older deployer, for example,
    // `getEJBCompilerCache($2)` and `compileJar(cache, list, $3, $1)` are used; otherwise
    // `getEJBCompilerCache()` and `compileJar(cache, list, $2, $1)`. If the cache path exists but
    // is not a directory, or cannot be created, nothing happens.
    cin.insertAfter("{if (!__compilerCalled) {"
        + "try {"
        + "jrLogger.log(\"Weblogic-EJB: Executing dummy EJB compilation\");"
        + "File cache = getEJBCompilerCache(" + (isWeblogic8 ? "$2" : "") + ");"
        + "if (cache.exists()) {"
        // skip the dummy compilation unless the cache is an existing or newly created directory
        + "if (!cache.isDirectory()) return;"
        + "} else {"
        + "if (!cache.mkdirs()) return;"
        + "}"
        + "compileJar(cache, new ArrayList(), " + (isWeblogic8 ? "$3" : "$2") + ", $1);"
        + "} catch (Throwable t) {"
        + "jrLogger.errorEcho(t);"
        + "}"
        + "}"
        + "}"
    );

    // Must run before `implementClassEventListener`, whose `jrRecompile` body refers to the
    // `jrCompiler` field added here.
    rememberCompiler(ctClass);

    if (WeblogicPlugin.EXPERIMENTAL && isWeblogic10) {
      cp.importPackage("weblogic.utils.classloaders");
      cp.importPackage("weblogic.ejb.spi");

      // These three add the fields `jrContext` and `jrEjbComponentCreator` and the method
      // `__setupBeanInfos`, which the `jrReinitialize` body below uses, so they must come first.
      rememberNamingContext(ctClass);
      rememberEjbComponentCreator(cp, ctClass);

      genSetupBeanInfoMethod(cp, ctClass);

      // Deploys beans added since the last deployment, then rebinds JNDI for all beans. A bean
      // counts as new if it is a `ClientDrivenBeanInfo` whose EJB name has no manager yet. New
      // beans are compiled, set up through `__setupBeanInfos` with only that list, and activated
      // inside their own environment context. The application context is held in redeploy mode
      // around that work, and `exitRedeploy` runs in `finally`. Each bean's environment is then
      // deactivated and reinitialized, and `activateEnvironment` runs once. Errors per bean are
      // logged so one failing bean does not stop the rest.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrReinitialize() {"
          + "jrLogger.log(\"reloading deployment: \" + ejbModule.getName());"
          + "if (dinfo == null || eBuilderMap.isEmpty()) {"
          + "jrLogger.log(\"skipping dead module\");"
          + "} else {"
          + "Collection existingBeans = new HashSet();"
          + "for (Iterator i = this.deployedManagers.getNoneMdbManagers().iterator(); i.hasNext(); ) {"
          + "  BeanInfo bi = ((BeanManager) i.next()).getBeanInfo();"
          + "  if (bi instanceof ClientDrivenBeanInfo) {"
          + "    existingBeans.add(bi.getEJBName());"
          + "  }"
          + "}"
          + "List newBeans = new ArrayList();"
          + "for (Iterator i = dinfo.getBeanInfos().iterator(); i.hasNext(); ) {"
          + "  BeanInfoImpl bi = (BeanInfoImpl) i.next();"
          + "  if (bi instanceof ClientDrivenBeanInfo && !existingBeans.contains(bi.getEJBName())) {"
          + "    newBeans.add(bi);"
          + "  }"
          + "}"
          + "if (!newBeans.isEmpty()) {"
          + "  (("
          + (jrApplicationContextClass == null ? jrApplicationContextClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrApplicationContext") : jrApplicationContextClass).getName()
          + ")appCtx).enterRedeploy();"
          + "  try {"
          + "    Properties props = getFileHash(dinfo.getVirtualJarFile());"
          + "    if (props != null) {"
          + "      this.vHelper.removeCompilerOptions(props);"
          + "    }"
          + "    ((EJBC)jrCompiler).compileEJB((GenericClassLoader)dinfo.getModuleClassLoader(), this.ejbModule.getEJBComponent(), "
          + "        dinfo.getVirtualJarFile(), this.vHelper, this.vHelper.needsRecompile(props));"
          + "    jrEjbComponentCreator.initialize(dinfo, dinfo.getModuleClassLoader());"
          + "    __setupBeanInfos(dinfo.getEjbDescriptorBean(), jrContext, jrEjbComponentCreator, newBeans);"
          + "  }"
          + "  finally {"
          + "    (("
          + (jrApplicationContextClass == null ? jrApplicationContextClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrApplicationContext") : jrApplicationContextClass).getName()
          + ")appCtx).exitRedeploy();"
          + "  }"
          + "  for (Iterator i = newBeans.iterator(); i.hasNext(); ) {"
          + "    BeanInfoImpl bi = (BeanInfoImpl) i.next();"
          + "    String ejbName = bi.getEJBName();"
          + "    weblogic.jndi.Environment env = new weblogic.jndi.Environment();"
          + "    env.setCreateIntermediateContexts(true);"
          + "    Context initialCtx = env.getInitialContext();"
          + "    EnvironmentBuilder envBuilder = (EnvironmentBuilder)this.eBuilderMap.get(ejbName);"
          + "    Context ctx = envBuilder.getContext();"
          + "    try {"
          + "      weblogic.ejb.container.internal.EJBRuntimeUtils.pushEnvironment(ctx);"
          + "      bi.activate(initialCtx, this.cacheMap, this.queryCacheMap, this.dinfo, ctx);"
          + "    }"
          + "    finally {"
          + "      weblogic.ejb.container.internal.EJBRuntimeUtils.popEnvironment();"
          + "      this.deployedManagers.addManager(bi);"
          + "    }"
          + "  }"
          + "  setIsDeployed(true);"
          + "}"
    
          + "jrLogger.log(\"clearing JNDI references\");"
          + "Iterator i = dinfo.getBeanInfos().iterator();"
          + "while (i.hasNext()) {"
          + "BeanInfoImpl bi = (BeanInfoImpl) i.next();"
          + "jrLogger.log(\"BeanInfo: \" + bi.getEJBName());"
          + "EnvironmentBuilder eb = (EnvironmentBuilder) eBuilderMap.get(bi.getEJBName());"
          + "jrLogger.log(\"EnvironmentBuilder: \" + eb);"
          + "try {"
          + "deactivateEnvironment(bi, eb);"
          + "bi.jrReinitialize();"
          + "} catch (Throwable t) {"
          + "jrLogger.errorEcho(t);"
          + "}"
          + "}"
          + "jrLogger.log(\"resetting JNDI references\");"
          + "try {"
          + "activateEnvironment();"
          + "} catch (Throwable t) {"
          + "jrLogger.errorEcho(t);"
          + "}"
          + "}"
          + "}",
          ctClass
      ));
    } else {
      // On other servers, or when the experimental flag is off, the method still exists but does
      // nothing.
      ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", ctClass));
    }

    // The flag decides whether `onClassEvent` includes the periodic rescan and component
    // reinitialization, which need members that only the experimental path adds.
    implementClassEventListener(cp, ctClass, WeblogicPlugin.EXPERIMENTAL && isWeblogic10);
  }

  private void rememberCompiler(CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Holds the compiler created by `runEJBC`; it stays null when that compiler is not the
    // plugin's `JrEJBCompiler`, and `jrRecompile` checks for that.
    ctClass.addField(CtField.make("private " + (jrEjbCompilerClass == null ? jrEjbCompilerClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.compiler.JrEJBCompiler") : jrEjbCompilerClass).getName() + " jrCompiler;", ctClass));
    CtMethod runEJBCMethod = ctClass.getDeclaredMethod("runEJBC");
    runEJBCMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only the `createEJBC` call is rewritten: its result is returned unchanged (`$_ =
        // $proceed($$)`) and also stored when it has the expected type.
        if ("createEJBC".equals(m.getMethodName())) {
          m.replace("{"
              + "  $_ = $proceed($$);"
              + "  if ($_ instanceof " + (jrEjbCompilerClass == null ? jrEjbCompilerClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.compiler.JrEJBCompiler") : jrEjbCompilerClass).getName() + ") {"
              + "    jrCompiler = (" + (jrEjbCompilerClass == null ? jrEjbCompilerClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.compiler.JrEJBCompiler") : jrEjbCompilerClass).getName() + ") $_;"
              + "  }"
              + "}"
          );
        }
      }
    });
  }

  private void rememberNamingContext(CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Captured from the fourth argument of `prepare`; `jrReinitialize` later passes it to
    // `__setupBeanInfos` as the naming context.
    ctClass.addField(CtField.make("private javax.naming.Context jrContext;", ctClass));

    CtMethod prepareMethod = ctClass.getDeclaredMethod("prepare");
    // `rememberState` is called at the start of each `prepare`, before the original body, so the
    // application context records its state before deployment begins.
    prepareMethod.insertBefore("{"
        + "  jrContext = $4;"
        + "  ((" + (jrApplicationContextClass == null ? jrApplicationContextClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrApplicationContext") : jrApplicationContextClass).getName() + ")appCtx).rememberState();"
        + "}"
    );
  }

  private void rememberEjbComponentCreator(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    cp.importPackage("weblogic.ejb.container.injection");

    // Captured from the third argument of `setupBeanInfos` each time it runs, so a later
    // reinitialization can reuse the creator the server used.
    ctClass.addField(CtField.make("private EjbComponentCreator jrEjbComponentCreator;", ctClass));

    CtMethod setupBeanInfosMethod = ctClass.getDeclaredMethod("setupBeanInfos");
    setupBeanInfosMethod.insertBefore("jrEjbComponentCreator = $3;");
  }

  private void genSetupBeanInfoMethod(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    CtMethod setupBeanInfosMethod = ctClass.getDeclaredMethod("setupBeanInfos");
    // The copy keeps the original body, but with the changes below it works only on the bean list
    // passed in, not on every bean of the deployment.
    CtMethod setupBeanInfosMethodReference = CtNewMethod.copy(setupBeanInfosMethod, "__setupBeanInfos", ctClass, null);

    setupBeanInfosMethodReference.addParameter(cp.get((collectionClass == null ? collectionClass = classForName("java.util.Collection") : collectionClass).getName()));
    // After the extra `Collection` parameter is added, its position equals the parameter count;
    // for a three-parameter original the count is 4, so the generated code reads `beanInfos = $4`.
    int lastIndex = setupBeanInfosMethodReference.getParameterTypes().length;
    setupBeanInfosMethodReference.addLocalVariable("beanInfos", cp.get((collectionClass == null ? collectionClass = classForName("java.util.Collection") : collectionClass).getName()));
    setupBeanInfosMethodReference.insertBefore("beanInfos = $" + lastIndex + ";");
    // Every `getBeanInfos()` call in the copied body returns the passed list, which is how
    // `jrReinitialize` limits setup to newly found beans.
    setupBeanInfosMethodReference.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getBeanInfos".equals(m.getMethodName())) {
          m.replace("{"
              + "  $_ = beanInfos;"
              + "}");
        }
      }
    });
    // Added as a separate method, so the original `setupBeanInfos` keeps its behavior for normal
    // deployments.
    ctClass.addMethod(setupBeanInfosMethodReference);
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass, boolean ejb3Supported)
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get((classEventListenerClass == null ? classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call `super` register the listener; one that delegates through
      // `this(...)` reaches such a constructor, so each instance is registered once. The
      // `WeakReference` wrapper means the registration does not by itself hold the deployer
      // strongly.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("{ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));}");
      }
    }
      // Places this listener 100 above the default priority, which orders it relative to other
      // reload listeners.
      ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 100;}", ctClass));
      // Passes each changed class to the captured compiler; it does nothing when no
      // `JrEJBCompiler` was captured.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrRecompile(Class klass) {"
          + "  if (jrCompiler != null)"
          + "    jrCompiler.jrClassChanged(klass);"
          + "}"
          + "}",
          ctClass
      ));

      // Starts at construction time, so the first rescan can only happen after one full check
      // interval.
      ctClass.addField(CtField.make("private volatile long jrLastScanTime;", ctClass), "System.currentTimeMillis();");
      // Per-thread queue of changed classes; a non-null value means this thread is already inside
      // `onClassEvent`.
      ctClass.addField(CtField.make("private ThreadLocal jrChangedClasses;", ctClass), "new ThreadLocal();");
      // Only classes from this module's class loader are handled. A nested event on the same
      // thread, raised while an outer call is recompiling, only appends its class; the outer loop
      // drains the queue until it is empty. A rescan runs when the check interval has passed, for
      // example a last scan at 1000 ms with a 500 ms interval rescans at 1600 ms but not at 1400
      // ms. Processed classes are handed to the component creator with the module loader as
      // context loader, and that loader is restored afterwards. The `finally` clears the queue and
      // leaves redeploy mode, so a failure does not leave the thread marked as busy.
      ctClass.addMethod(CtNewMethod.make(
          "public void onClassEvent(int eventType, Class klass) {"
          + "  if (klass.getClassLoader() != dinfo.getModuleClassLoader())"
          + "    return;"
          + "  LinkedList changedClasses = (LinkedList) jrChangedClasses.get();"
          + "  if (changedClasses != null) {"
          + "    jrLogger.log(\"skipping recursive reinitialization\");"
          + "    changedClasses.add(klass);"
          + "  }"
          + "  else {"
          + "    changedClasses = new LinkedList();"
          + "    jrChangedClasses.set(changedClasses);"
          + "    changedClasses.add(klass);"
          + "  " + (weblogicUtilClass == null ? weblogicUtilClass = classForName("org.zeroturnaround.jrebel.weblogic.WeblogicUtil") : weblogicUtilClass).getName() + ".enterRedeploy();"
          + "    try {"
          + (ejb3Supported ?
            (""
          + "      boolean rescan = jrLastScanTime + ConfigurationFactory.getInstance().getCheckInterval() < System.currentTimeMillis();"
          + "      if (rescan) {"
          + "        jrLastScanTime = System.currentTimeMillis();"
          + "        if (ejbModule instanceof " + (jrEjbModuleClass == null ? jrEjbModuleClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBModule") : jrEjbModuleClass).getName() + ") {"
          + "          ((" + (jrEjbModuleClass == null ? jrEjbModuleClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBModule") : jrEjbModuleClass).getName() + ") ejbModule).jrReinitialize();"
          + "        }"
          + "        if (dinfo instanceof " + (jrDeploymentInfoClass == null ? jrDeploymentInfoClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrDeploymentInfo") : jrDeploymentInfoClass).getName() + ") {"
          + "          ((" + (jrDeploymentInfoClass == null ? jrDeploymentInfoClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrDeploymentInfo") : jrDeploymentInfoClass).getName() + ") dinfo).jrReinitialize();"
          + "        }"
          + "      }")
            : "")
          + "      LinkedList processedClasses = new LinkedList();"
          + "      while (!changedClasses.isEmpty()) {"
          + "        Class c = (Class) changedClasses.removeFirst();"
          + "        jrRecompile(c);"
          + "        processedClasses.add(c);"
          + "      }"
          + (ejb3Supported ?
              (""
          + "      if (rescan) {"
          + "        jrReinitialize();"
          + "      }"
          + "      ClassLoader oldCl = Thread.currentThread().getContextClassLoader();"
          + "      Thread.currentThread().setContextClassLoader(dinfo.getModuleClassLoader());"
          + "      try {"
          + "        if (jrEjbComponentCreator instanceof " + (jrEjbComponentCreatorClass == null ? jrEjbComponentCreatorClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEjbComponentCreator") : jrEjbComponentCreatorClass).getName() + ") {"
          + "          for (Iterator i = processedClasses.iterator(); i.hasNext(); ) {"
          + "            Class c = (Class) i.next();"
          + "            ((" + (jrEjbComponentCreatorClass == null ? jrEjbComponentCreatorClass = classForName("org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEjbComponentCreator") : jrEjbComponentCreatorClass).getName() + ") jrEjbComponentCreator).jrReinitialize(c);"
          + "          }"
          + "        }"
          + "      }"
          + "      finally {"
          + "        Thread.currentThread().setContextClassLoader(oldCl);"
          + "      }")
              : "")
          + "    }"
          + "    finally {"
          + "      jrChangedClasses.set(null);"
          + "    " + (weblogicUtilClass == null ? weblogicUtilClass = classForName("org.zeroturnaround.jrebel.weblogic.WeblogicUtil") : weblogicUtilClass).getName() + ".exitRedeploy();"
          + "    }"
          + "  }"
          + "}",
          ctClass
      ));
  }

  // Loads a class by name, reporting a missing class as NoClassDefFoundError
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Keeps the original `ClassNotFoundException` as the cause, because `NoClassDefFoundError`
      // has no constructor that takes one.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
