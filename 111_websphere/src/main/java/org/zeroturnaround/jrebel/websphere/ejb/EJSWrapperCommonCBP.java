/*
 * Instruments the server's EJB wrapper-common class with Javassist so that each instance records
 * the generated wrapper classes it is built with and rebuilds them when their interfaces or bean
 * classes change at runtime. process adds two listener interfaces, several bookkeeping maps, a
 * reflective handle to the server's wrapper bytecode generator, a metadata orchestrator and the
 * injected methods that use them. At runtime the injected constructor code calls __register, which
 * fills the maps. beforeCheck uses them to check an interface hierarchy before its wrapper is
 * checked. onClassEvent uses the reverse map to find the affected interfaces and calls __redefine,
 * which regenerates wrapper bytecode, redefines the class and pushes fresh method infos into the
 * live wrapper objects. The steps in process run in a fixed order because each injected source
 * snippet is compiled as it is added and may only refer to fields and methods that are already
 * present.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * Makes EJB wrapper classes reloadable by instrumenting EJSWrapperCommon.
 *
 * To make the bean refreshable:
 * 1) On construction of this wrapper class register the wrappers and add reload listeners.
 * 2) When there's a reload start forcing reloading on important classes, see ensureClassesAreLoaded method
 * 3) Based on EJBWrapper.generateClassBytes regenerate the bytecode and call JR redefine.
 */
public class EJSWrapperCommonCBP extends JavassistClassBytecodeProcessor {

  /**
   * Used only while the class is being instrumented; the injected code logs through its own static
   * jrLogger field instead.
   */
  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  /**
   * Names of the maps added to the instrumented class. The wrapper-name map is keyed by the
   * wrapper class name and holds a WeakReference to its interface. The next three are keyed by
   * interface class and hold its parent-interface collection, its wrapper class and its
   * EJBWrapperType.
   */
  private static final String fieldWrapperNameToInterfaceMap = "__wrapperNameToInterfaceMap";
  private static final String fieldInterfaceToParentInterfacesMap = "__interfaceToParentInterfacesMap";
  private static final String fieldInterfaceToWrapperClassMap = "__interfaceToWrapperClassMap";
  private static final String fieldInterfaceToWrapperTypeMap = "__interfaceToWrapperTypeMap";

  /**
   * Reverse index from each parent interface to the registered interfaces under it, which lets
   * onClassEvent go from a changed class to the wrappers that must be rebuilt. The next constant
   * names the static Method handle that the class initializer fills.
   */
  private static final String fieldParentInterfaceToInterfacesMap = "__parentInterfaceToInterfacesMap";
  private static final String fieldMethodGenerateClassBytes = "__methodGenerateClassBytes";

  /**
   * Names the static metadata orchestrator field that __redefine calls to reprocess bean metadata
   * before it reads method infos.
   */
  private static final String fieldOrchestrator = "__orchestrator";
  
  /**
   * If there is no EJB orchestrator class, bail out early.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // When there is no orchestrator, process returns before any change, so the class loads exactly
    // as the server defines it.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }
    // These imports let the injected source below use short names such as Map, WeakReference,
    // Method, ReloaderFactory and EJBWrapperType. They must be registered before the first
    // CtField.make or CtNewMethod.make call compiles a snippet.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.ibm.ws.ejbcontainer.jitdeploy");
    cp.importPackage("com.ibm.ws.metadata.ejb");
    cp.importPackage("com.ibm.ejs.container.util");

    // implement listeners
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));
    // The bodies of these interfaces' methods (beforeCheck, priority, onClassEvent) are added
    // later by implementEventListeners.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // The static logger that every injected method logs through, since they run inside the server
    // class and not in this processor.
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));

    // Only this map uses String keys and holds its value through a WeakReference. The other maps
    // are WeakHashMaps keyed by Class, so an entry goes away once its interface class is no longer
    // strongly reachable.
    ctClass.addField(CtField.make("private Map " + fieldWrapperNameToInterfaceMap + " = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToParentInterfacesMap + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToWrapperClassMap +  " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToWrapperTypeMap +  " = new WeakHashMap();", ctClass));

    ctClass.addField(CtField.make("private Map " + fieldParentInterfaceToInterfacesMap + " = new WeakHashMap();", ctClass));

    // isHome must exist before the constructor code and __redefine are compiled. The
    // generateClassBytes field and the orchestrator field must exist before __redefine is compiled
    // inside implementEventListeners. registerWrappers must come after these, and the listener
    // methods come last.
    storeIsHomeIfNeeded(cp, ctClass);
    storeGenerateClassClassBytesMethodReference(ctClass);
    storeInitializeBeanMethodReferences(ctClass, cp);
    registerWrappers(cp, ctClass);
    implementEventListeners(cp, ctClass);
  }

  /**
   * If the class does not declare isHome, a field is added and set from the constructor's eighth
   * parameter, the trailing boolean. insertBefore makes the assignment run before the original
   * body and before the registration code that reads isHome.
   */
  private void storeIsHomeIfNeeded(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String fieldName = "isHome";
    try {
      ctClass.getDeclaredField(fieldName);
      log.log("Field '" + fieldName + "' exists, looks like it's WAS 7 or earlier");
    } catch (NotFoundException e) {
      log.log("Field '" + fieldName + "' does not exist, looks like it's WAS 8");
      ctClass.addField(CtField.make("private boolean isHome = false;", ctClass));
      // This looks up only the eight-parameter constructor. A NotFoundException here propagates
      // out of process.
      CtConstructor constructor = ctClass.getDeclaredConstructor(new CtClass[] { 
          cp.get("java.lang.Class"),
          cp.get("java.lang.Class"),
          cp.get("com.ibm.ejs.container.BeanId"),
          cp.get("com.ibm.ejs.container.BeanMetaData"),
          cp.get("com.ibm.websphere.pmi.PmiBean"),
          cp.get("com.ibm.ejs.container.EJSContainer"),
          cp.get("com.ibm.ejs.container.WrapperManager"),
          cp.get(Boolean.TYPE.getName())
      });
      // $8 is the Javassist name for the eighth constructor argument, the boolean that marks a
      // home wrapper.
      constructor.insertBefore("this.isHome = $8;");
    }
  }
  
  /**
   * Adds __register and appends constructor code that registers this instance's wrapper classes
   * against their interfaces, so later reload events can be traced back to them.
   */
  private void registerWrappers(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    final String methodRegister = "__register";
    // __register collects the interface and its parents through ReloaderUtil.withParentInterfaces
    // and records the four forward maps. It appends the interface to the reverse-map list of every
    // class in that collection, creating the list on first use. It then subscribes this instance
    // as a reload-check listener for the wrapper class, which is what makes beforeCheck run before
    // that wrapper is checked.
    ctClass.addMethod(CtNewMethod.make(""
          + "private void " + methodRegister + "(Class iface, Class wrapper, Object type) {"
          + "  Collection ifaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(iface);"
          + "  " + fieldWrapperNameToInterfaceMap + ".put(wrapper.getName(), new WeakReference(iface));"
          + "  " + fieldInterfaceToParentInterfacesMap + ".put(iface, ifaces);"
          + "  " + fieldInterfaceToWrapperClassMap + ".put(iface, wrapper);"
          + "  " + fieldInterfaceToWrapperTypeMap + ".put(iface, type);"
          + "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
          + "    Class i = (Class) it.next();"
          + "    Collection list = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(i);"
          + "    if (list == null) {"
          + "       list = new ArrayList();"
          + "       " + fieldParentInterfaceToInterfacesMap + ".put(i, list);"
          + "    }"
          + "    list.add(iface);"
          + "  }"
          + "  ReloaderFactory.getInstance().addReloadCheckListener(wrapper, this);"
          + "  if (jrLogger.isEnabled())"
          + "    jrLogger.log(\"Registered \" + wrapper.getName() + \" with \" + iface.getName());"
          + "}"
        , ctClass));

    // BeanMetaData.ivLocalBean may be absent; then the local wrapper type is always BUSINESS_LOCAL
    boolean hasIvLocalBean = true;
    // Whether ivLocalBean exists is decided once here, and the answer is written into the
    // generated source as either a conditional expression or the constant BUSINESS_LOCAL. Any
    // failure to find the class or the field counts as absent.
    try {
      cp.get("com.ibm.ejs.container.BeanMetaData").getDeclaredField("ivLocalBean");
    } catch (Exception e) {
      hasIvLocalBean = false;
    }
    
    // The code runs after the original constructor body. Below module version 30, $1 is the remote
    // wrapper class and $2 the local one; each non-null one is registered with its home or
    // component interface and type, chosen by isHome. From version 30 on, only non-home instances
    // register. Each business impl class is paired by index with the business interface array, so
    // ifaces must be at least as long as wrappers. For example, two remote business interfaces
    // lead to two __register calls with BUSINESS_REMOTE. The early return, taken when the module
    // metadata reports a duplicate, skips both registration and the class reload listener for that
    // bean.
    getConstructor(ctClass).insertAfter(""
          + "{"
          + "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;"
          + "  if (ivBMD.ivModuleVersion < 30) {"
          + "    if ($1 != null) {"
          + "      Class iface = isHome ? bmd.homeInterfaceClass : bmd.remoteInterfaceClass;"
          + "      EJBWrapperType type = isHome ? EJBWrapperType.REMOTE_HOME : EJBWrapperType.REMOTE;"
          + "      " + methodRegister + "(iface, $1, type);"
          + "    }"
          + "    if ($2 != null) {"
          + "      Class iface = isHome ? bmd.localHomeInterfaceClass : bmd.localInterfaceClass;"
          + "      EJBWrapperType type = isHome ? EJBWrapperType.LOCAL_HOME : EJBWrapperType.LOCAL;"
          + "      " + methodRegister + "(iface, $2, type);"
          + "    }"
          + "    ReloaderFactory.getInstance().addClassReloadListener(this);"
          + "    if (!isHome) {"
          + "      jrLogger.echo(\"Watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");"
          + "    }"
          + "  }"
          + "  if (ivBMD.ivModuleVersion >= 30 && !isHome) {"
          + "    com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();"
          + "    if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {"
          + "      boolean wrapperAlreadyRegistered = ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrOnWrapperCreatedIsDuplicate(bmd.getJ2EEName());"
          + "      if (wrapperAlreadyRegistered)"
          + "        return;"
          + "    }"
          + "    Class[] ifaces =   bmd.ivBusinessRemoteInterfaceClasses;"
          + "    Class[] wrappers = bmd.ivBusinessRemoteImplClasses;"
          + "    if (wrappers != null) {"
          + "      for (int i = 0; i < wrappers.length; i++) {"
          + "        " + methodRegister + "(ifaces[i], wrappers[i], EJBWrapperType.BUSINESS_REMOTE);"
          + "      }"
          + "    }"
          + "    ifaces =   bmd.ivBusinessLocalInterfaceClasses;"
          + "    wrappers = bmd.ivBusinessLocalImplClasses;"
          + "    EJBWrapperType wrapperType = " + (hasIvLocalBean ? "bmd.ivLocalBean ? EJBWrapperType.LOCAL_BEAN : EJBWrapperType.BUSINESS_LOCAL;" : "EJBWrapperType.BUSINESS_LOCAL;")
          + "    if (wrappers != null) {"
          + "      for (int i = 0; i < wrappers.length; i++) {"
          + "        " + methodRegister + "(ifaces[i], wrappers[i], wrapperType);"
          + "      }"
          + "    }"
          + "    ReloaderFactory.getInstance().addClassReloadListener(this);"
          + "    jrLogger.echo(\"Watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");"
          + "  }"
          + "}"
        );
  }
  
  /**
   * Tries the eight-parameter constructor descriptor first and falls back to the nine-parameter
   * form that starts with three Class parameters. If neither exists, NotFoundException propagates
   * and the class is left partly instrumented.
   */
  private CtConstructor getConstructor(CtClass ctClass) throws NotFoundException {
    CtConstructor result;
    try {
      result = ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/websphere/pmi/PmiBean;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
    } catch (NotFoundException e) {
      /* constructor with an additional Class parameter */
      result = ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/websphere/pmi/PmiBean;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
    }
    return result;
  }
  
  /**
   * addRedefineMethod runs first because onClassEvent embeds a call to __redefine by name, and
   * Javassist compiles that call when the method is made. __isMainEvent is added before
   * implementClassEventListener for the same reason.
   */
  private void implementEventListeners(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodRedefine = addRedefineMethod(cp, ctClass);
    
    // beforeCheck runs before the reloader checks a registered wrapper class. It checks every
    // class in that wrapper's stored parent-interface collection first, so interface changes are
    // seen before the wrapper itself. If the name is unknown or the weakly held interface has been
    // collected, it does nothing.
    ctClass.addMethod(CtNewMethod.make(""
            + "public void beforeCheck(ClassLoader cl, String className) {"
            + "  Reference ref = (Reference) " + fieldWrapperNameToInterfaceMap + ".get(className);"
            + "  if (ref != null) {"
            + "    Class iface = (Class) ref.get();"
            + "    if (iface != null) {"
            + "      Collection ifaces = (Collection) " + fieldInterfaceToParentInterfacesMap + ".get(iface);"
            + "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
            + "        ReloaderFactory.getInstance().checkAndReload((Class) it.next());"
            + "      }"
            + "    }"
            + "  }"
            + "}"
        , ctClass));

    String methodIsMainEvent = "__isMainEvent";
    // __isMainEvent returns false as soon as any class in iface's stored collection other than
    // thisParentIface reports isReloadingClass. In that case onClassEvent skips the redefine for
    // this event and only logs it; otherwise it returns true.
    ctClass.addMethod(CtNewMethod.make(""
            + "private boolean " + methodIsMainEvent + "(Class iface, Class thisParentIface) {"
            + "  Reloader reloader = ReloaderFactory.getInstance();"
            + "  Collection ifaces = (Collection) " + fieldInterfaceToParentInterfacesMap + ".get(iface);"
            + "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
            + "    Class parentIface = (Class) it.next();"
            + "    if (!parentIface.equals(thisParentIface) && reloader.isReloadingClass(parentIface)) {"
            + "      return false;"
            + "    }"
            + "  }"
            + "  return true;"
            + "}"
        , ctClass));

    implementClassEventListener(ctClass, methodRedefine, methodIsMainEvent);
  }

  private void implementClassEventListener(CtClass ctClass, String methodRedefine, String methodIsMainEvent) throws CannotCompileException {
    // Returns a fixed listener priority of 0.
    ctClass.addMethod(CtNewMethod.make(""
        + "public int priority() {"
        + "   return 0; " 
        + "}"
        , ctClass));

    // This helper checks one class and then each class of the optional array; a null array means
    // only the single class is checked. ensureClassesAreLoaded passes null for the interfaces that
    // have no business-interface counterpart.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void checkAndReload(Class clazz, Class[] clazzes) {"
        + "  Reloader r = ReloaderFactory.getInstance();"
        + "  r.checkAndReload(clazz);"
        + "  if (clazzes != null) {"
        + "    for (int i = 0; i < clazzes.length; i++) {"
        + "      r.checkAndReload(clazzes[i]);"
        + "    }"
        + "  }"
        + "}"
        , ctClass));

    // Checks and reloads the local, remote, business, web-service endpoint and home interfaces of
    // this bean before any wrapper is regenerated, so the method lists read by __redefine come
    // from current class versions.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void ensureClassesAreLoaded() {"
        + "  checkAndReload(ivBMD.localInterfaceClass, ivBMD.ivBusinessLocalInterfaceClasses);"
        + "  checkAndReload(ivBMD.remoteInterfaceClass, ivBMD.ivBusinessRemoteInterfaceClasses);"
        + "  checkAndReload(ivBMD.webserviceEndpointInterfaceClass, null);"
        + "  checkAndReload(ivBMD.localHomeInterfaceClass, null);"
        + "  checkAndReload(ivBMD.homeInterfaceClass, null);"
        + "}"
        , ctClass));

    // onClassEvent first looks the changed class up in the reverse map. For each dependent
    // interface it calls __redefine when __isMainEvent allows it; a Throwable there is logged and
    // the loop goes on to the next interface. Separately, if the class is the bean class, or
    // failing that matches an interceptor class, it reads the static __instance field of the
    // container implementation reflectively and invokes its jrReconfigureEJB with this bean's
    // metadata. The break makes that run at most once per event, and the else-if means the
    // interceptor scan is skipped when the bean class matched.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void onClassEvent(int eventType, Class klass) {"
        + "  Collection ifaces = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(klass);"
        + "  if (ifaces != null) {"
        + "    ensureClassesAreLoaded();"
        + "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
        + "      Class iface = (Class) it.next();"
        + "      try {"
        + "        if (" + methodIsMainEvent + "(iface, klass)) {"
        + "          " + methodRedefine + "(iface);"
        + "        } else if (jrLogger.isEnabled()) {"
        + "          jrLogger.log(\"Skipping reloading event for class '\" + klass.getName() + \"'\");"
        + "        }"
        + "      } catch (Throwable t) {"
        + "        jrLogger.errorEcho(t);"
        + "      }"
        + "    }"
        + "  }"
        + "  if (klass == ivBMD.enterpriseBeanClass) {"
        + "    ensureClassesAreLoaded();"
        + "    jrLogger.echo(\"Updating EJB metadata for: \" + ivBMD.j2eeName);"
        + "    java.lang.reflect.Field conImplField = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredField(\"__instance\");"
        + "    com.ibm.ws.runtime.component.EJBContainerImpl conImpl = (com.ibm.ws.runtime.component.EJBContainerImpl) conImplField.get(null);"
        + "    java.lang.reflect.Method reconfigureMethod = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredMethod(\"jrReconfigureEJB\", new Class[] { com.ibm.ejs.container.BeanMetaData.class });"
        + "    reconfigureMethod.setAccessible(true);"
        + "    reconfigureMethod.invoke(conImpl, new Object[] { ivBMD });"
        + "  } else if (ivBMD.ivInterceptorMetaData != null && ivBMD.ivInterceptorMetaData.ivInterceptorClasses != null) {"
        + "    for (int i = 0; i < ivBMD.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {"
        + "      if (klass == ivBMD.ivInterceptorMetaData.ivInterceptorClasses[i]) {"
        + "        ensureClassesAreLoaded();"
        + "        jrLogger.echo(\"Updating EJB metadata for: \" + ivBMD.j2eeName);"
        + "        java.lang.reflect.Field conImplField = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredField(\"__instance\");"
        + "        com.ibm.ws.runtime.component.EJBContainerImpl conImpl = (com.ibm.ws.runtime.component.EJBContainerImpl) conImplField.get(null);"
        + "        java.lang.reflect.Method reconfigureMethod = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredMethod(\"jrReconfigureEJB\", new Class[] { com.ibm.ejs.container.BeanMetaData.class });"
        + "        reconfigureMethod.setAccessible(true);"
        + "        reconfigureMethod.invoke(conImpl, new Object[] { ivBMD });"
        + "        break;"
        + "      }"
        + "    }"
        + "  }"
        + "}"
        , ctClass));
  }

  /*
   * Adds the methods that regenerate and redefine a wrapper class and set its method infos;
   * returns the name of the redefine method.
   */
  private String addRedefineMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // this method is needed for easy field setting with a null checks
    String methodSetMethodInfosIfNeeded = "__setMethodInfosIfNeeded";
    // Sets the array only when the target is non-null and its exact runtime class is the
    // regenerated wrapper class, so a subclass or another wrapper kind is left untouched. A failed
    // set is logged and not rethrown.
    ctClass.addMethod(CtNewMethod.make(""
        + "private void " + methodSetMethodInfosIfNeeded + "("
        + "    java.lang.reflect.Field methodInfosField, Object target, Class wrapperClass, Object[] methodInfos) {"
        + "  if (target != null && target.getClass() == wrapperClass) {"
        + "    try {"
        + "      methodInfosField.set(target, methodInfos);"
        + "    } catch (Exception e) {"
        + "      jrLogger.log(\"Failed to set infos on: \" + target);"
        + "    }"
        + "  }"
        + "}"
        , ctClass));

    String methodSetMethodInfos = "__setMethodInfos";
    // Makes the private methodInfos field of EJSWrapperBase writable and offers the new array to
    // the remote wrapper, the remote object, the local wrapper and every business local and remote
    // wrapper. The exact-class check in the helper picks out only the objects of the class just
    // redefined.
    ctClass.addMethod(CtNewMethod.make(""
            + "private void " + methodSetMethodInfos + "(Class wrapperClass, Object[] methodInfos) {"
            + "  java.lang.reflect.Field methodInfosField = com.ibm.ejs.container.EJSWrapperBase.class.getDeclaredField(\"methodInfos\");"
            + "  methodInfosField.setAccessible(true);"
            + methodSetMethodInfosIfNeeded + "(methodInfosField, this.remoteWrapper, wrapperClass, methodInfos);"
            + methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivRemoteObject, wrapperClass, methodInfos);"
            + methodSetMethodInfosIfNeeded + "(methodInfosField, this.localWrapper, wrapperClass, methodInfos);"
            + "  if (this.ivBusinessLocal != null) {"
            + "    for (int i = 0; i < this.ivBusinessLocal.length; i++) {"
            + methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivBusinessLocal[i], wrapperClass, methodInfos);"
            + "    }"
            + "  }"
            + "  if (this.ivBusinessRemote != null) {"
            + "    for (int i = 0; i < this.ivBusinessRemote.length; i++) {"
            + methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivBusinessRemote[i], wrapperClass, methodInfos);"
            + "    }"
            + "  }"
            + "}"
        , ctClass));

    
    // Decided once at instrumentation time and baked into the source of __redefine below, while
    // the seven-or-eight parameter choice is made at runtime from the stored Method.
    boolean isWas8 = WebsphereUtil.hasEJBRuntime(cp);
    // Adds a public jrReProcessMethodMetadata to the orchestrator class in the same pool so the
    // call on __orchestrator inside __redefine can compile. The body added here is empty.
    CtClass EJBMDOrchestrator = cp.get("com.ibm.ws.metadata.ejb.EJBMDOrchestrator");
    EJBMDOrchestrator.addMethod(CtNewMethod.make(""
            + "public void jrReProcessMethodMetadata(com.ibm.ejs.container.BeanMetaData bmd) {"
            + "}"
        , EJBMDOrchestrator));

    
    String methodRedefine = "__redefine";
    // __redefine looks up the wrapper class and type for the interface. isRemote is true when the
    // type name contains REMOTE: REMOTE, REMOTE_HOME and BUSINESS_REMOTE yield true, and LOCAL,
    // LOCAL_HOME, BUSINESS_LOCAL and LOCAL_BEAN yield false. It collects methods from the matching
    // component and business interfaces and, for non-home wrappers, reprocesses metadata before
    // reading method infos. It then invokes the static generateClassBytes with seven or eight
    // arguments, redefines the class only if bytes came back, and always pushes the method infos
    // to live wrappers, even after a failure. In the eight-argument form isNamingCacheable is true
    // unless the type is BUSINESS_LOCAL and bmd.type is not 2.
    ctClass.addMethod(CtNewMethod.make(""
            + "private void " + methodRedefine + "(Class iface) {"
            + "  Class wrapperClass = (Class) " + fieldInterfaceToWrapperClassMap + ".get(iface);" 
            + "  jrLogger.echoPrefix(\"Regenerating EJB class '\" + wrapperClass.getName() + \"'\");"
            + "  EJBWrapperType wrapperType = (EJBWrapperType) " + fieldInterfaceToWrapperTypeMap + ".get(iface);"
            + "  boolean isRemote = wrapperType.toString().indexOf(\"REMOTE\") != -1;"
            + "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;"
            + "  Method[] methods = null;"
            + "  {"
            + "    Class componentInterface;"
            + "    Class[] businessInterfaces;"
            + "    if (isHome) {"
            + "      componentInterface = isRemote ? bmd.homeInterfaceClass : bmd.localHomeInterfaceClass;"
            + "      businessInterfaces = null;"
            + "    } else {"
            + "      componentInterface = isRemote ? bmd.remoteInterfaceClass : bmd.localInterfaceClass;"
            + "      businessInterfaces = isRemote ? bmd.ivBusinessRemoteInterfaceClasses : bmd.ivBusinessLocalInterfaceClasses;"
            + "    }"
            + "    methods = com.ibm.ejs.container.util.DeploymentUtil.getMethods(componentInterface, businessInterfaces);"
            + "  }"
            + "  if (jrLogger.isEnabled()) {"
            + "    String s = (methods == null ? \"null\" : Arrays.asList(methods).toString());"
            + "    jrLogger.log(\"methods: \" + s);"
            + "  }"
            // re-initialize metadata
            + "  if (!isHome) {"
            + "    try {"
            + "      " + fieldOrchestrator + ".jrReProcessMethodMetadata(ivBMD);"
            + "    } catch (Throwable t) {"
            + "      jrLogger.echo(\"Could not update bean meta data for '\" + ivBMD.enterpriseBeanClassName + \"'\");"
            + "      jrLogger.errorEcho(t);"
            + "    }"
            + "  }"            
            + "  Object[] methodInfos = null;"
            + "  if (isHome) {"
            + "    methodInfos = isRemote ? bmd.homeMethodInfos : bmd.localHomeMethodInfos;"
            + "  } else {"
            + "    methodInfos = isRemote ? bmd.methodInfos : bmd.localMethodInfos;"
            + "  }"
            + "  if (jrLogger.isEnabled()) {"
            + "    String s = (methodInfos == null ? \"null\" : Arrays.asList(methodInfos).toString());"
            + "    jrLogger.log(\"method infos: \" + s);"
            + "  }"
            + "  String ejbClassName = isHome ? bmd.homeBeanClass.getName() : bmd.enterpriseBeanClassName;"
            + "  byte[] bytecode = null;"
            + "  Object[] args = null;"
            // generateClassBytes takes either 7 or 8 parameters depending on the server version
            + "  if (" + fieldMethodGenerateClassBytes + ".getParameterTypes().length == 7) {"
            + (isWas8 
                ? "com.ibm.ejs.container.EJBMethodInfoImpl[] ejbMethodInfos = new com.ibm.ejs.container.EJBMethodInfoImpl[methodInfos.length];"
                    + "for (int i = 0; i < methodInfos.length; i++) {"
                    + "  ejbMethodInfos[i] = (com.ibm.ejs.container.EJBMethodInfoImpl) methodInfos[i];"
                    + "}"
                : ""
               )
            + "    args = new Object[] {"
            + "        wrapperClass.getName(),"
            + (isWas8 
                    ? "new Class[]{iface},"
                    : "iface,"
            )
            + "        wrapperType,"
            + "        methods,"
            + (isWas8 
                    ? "ejbMethodInfos,"
                    : "methodInfos,"
              )
            + "        ejbClassName,"
            + "        bmd.j2eeName.toString()"
            + "    };"
            + "  } else {"
            + "    boolean isNamingCacheable = true;"
            + "    if (wrapperType == EJBWrapperType.BUSINESS_LOCAL) {"
            + "      isNamingCacheable = (bmd.type == 2);"  
            + "    }"
            + "    args = new Object[] {"
            + "        wrapperClass.getName(),"
            + "        iface,"
            + "        wrapperType,"
            + "        methods,"
            + "        methodInfos,"
            + "        ejbClassName,"
            + "        bmd.j2eeName.toString(),"
            + "        Boolean.valueOf(isNamingCacheable)"
            + "    };"
            + "  }"
            + "  try {"
            + "    bytecode = (byte[]) " + fieldMethodGenerateClassBytes + ".invoke(null, args);"
            + "  } catch (Throwable t) {"
            + "    jrLogger.echo(\"Could not regenerate EJB class '\" + wrapperClass.getName() + \"'\");"
            + "    jrLogger.errorEcho(t);"
            + "  }"
            + "  try {"
            + "    if (bytecode != null)"
            + "      IntegrationFactory.getInstance().redefineReloadableClass(wrapperClass, bytecode);"
            + "  } catch (Throwable t) {"
            + "    jrLogger.echo(\"Could not redefine EJB class '\" + wrapperClass.getName() + \"'\");"
            + "    jrLogger.errorEcho(t);"
            + "  }"
            + methodSetMethodInfos + "(wrapperClass, methodInfos);"
            + "}"
        , ctClass));
    
    // The returned name is spliced into the source of onClassEvent.
    return methodRedefine;
  }
  
  /**
   * The static Method field is filled by code appended to the class initializer, which scans the
   * declared methods of EJBWrapper for generateClassBytes and makes it accessible. If several
   * overloads match, the last one returned by getDeclaredMethods wins. If none matches, the field
   * stays null.
   */
  private void storeGenerateClassClassBytesMethodReference(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static Method " + fieldMethodGenerateClassBytes + ";", ctClass));
    ctClass.getClassInitializer().insertAfter(""
        + "{"
        + "  Class clazz = com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapper.class;"
        + "  Method[] methods = clazz.getDeclaredMethods();"
        + "  for (int i = 0; i < methods.length; i++) {"
        + "    Method method = methods[i];"
        + "    if (\"generateClassBytes\".equals(method.getName())) {"
        + "      method.setAccessible(true);"
        + "      " + fieldMethodGenerateClassBytes + " = method;"
        + "      jrLogger.log(\"Found \" + method);"
        + "    }"
        + "  }"
        + "}"
    );
  }

  /**
   * The orchestrator is static, so one instance is shared by all wrapper-common objects. When
   * hasEJBRuntime reports true it is built as the WAS subclass with an empty HashSet; otherwise
   * the plain class is used.
   */
  private void storeInitializeBeanMethodReferences(CtClass ctClass, ClassPool cp) throws CannotCompileException {
    boolean isWas8 = WebsphereUtil.hasEJBRuntime(cp);
    if (isWas8) {
      ctClass.addField(CtField.make("private static EJBMDOrchestrator " + fieldOrchestrator
          + " = new WASEJBMDOrchestrator(new java.util.HashSet());", ctClass));
    } else {
      ctClass.addField(CtField.make("private static EJBMDOrchestrator " + fieldOrchestrator
          + " = new EJBMDOrchestrator();", ctClass));
    }
  }
}
