/*
 * Rewrites the WebSphere EJB container class as it loads, so that beans can be reconfigured and,
 * when the add-EJB feature flag is on, new session beans found on disk can be deployed into a
 * running module. process first checks for the EJB orchestrator and imports packages so the
 * Javassist source snippets can use short names. It then adds fields, patches existing methods,
 * and chooses the WAS 8 or the earlier variant of each generated method by whether an EJB runtime
 * class is in the pool. The static __instance, set by the constructors, lets the static
 * jrScanForNewEJBsOnInstance reach the container. jrModuleScanTimes is written by startModule and
 * jrScanForNewEJBs, so each scan looks only for class files changed since the previous one.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * Acts as a class bytecode processor: process receives the class pool, the loader and the
 * container class before it is defined, and every edit made here becomes part of the class that is
 * loaded.
 */
public class EJBContainerImplCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * Uses the same product prefix as the jrLogger field injected below, so messages from this
   * processor and from the patched container code share one prefix.
   */
  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");
  /**
   * Holds the JrEjbRuntime class once processAddEjb has looked it up for WAS 8. Because it is
   * static, the lookup is cached for all processor instances.
   */
  static Class jrEjbRuntimeClass;

  /**
   * Work is done in a fixed order: guard, imports, fields, constructor and method patches, then
   * the generated methods. Fields must exist before any source string that names them is compiled.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Returning here leaves the class unmodified, so none of the jr* members or patches exist on
    // such a server.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }
    
    // The imports let Javassist resolve the unqualified names used in the source strings below,
    // such as URL, List, ArrayList, DeployedModule, Logger and LoggerFactory. Without them,
    // compiling those snippets fails.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // Generated methods log through this injected static field, because they run inside the
    // container class and cannot see this processor's own logger.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));
    // Maps a module key to a Long time in milliseconds of its last EJB scan. It is added only
    // under the same feature flag as the code that reads and writes it.
    if (WebspherePlugin.Feature_AddEjb) ctClass.addField(CtField.make("public java.util.HashMap jrModuleScanTimes = new java.util.HashMap();", ctClass));
    // Holds the most recently constructed container and stays null until a constructor finishes.
    // It is static so the static jrScanForNewEJBsOnInstance can reach an instance.
    ctClass.addField(CtField.make("public static com.ibm.ws.runtime.component.EJBContainerImpl __instance = null;", ctClass));
    
    /**
     * Set the instance field of the container.
     */
    CtConstructor[] constructors = ctClass.getConstructors();
    // Only constructors that call super get the assignment. A constructor delegating through
    // this(...) ends up in one that does, so the field is still set once per object.
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper()) {
        // $0 is the object under construction. insertAfter places the assignment at the
        // constructor's normal exit, so the instance is published only after the body has run.
        constructors[i].insertAfter("__instance = $0;");
      }
    }
    
    /**
     * Deferred EJB initialization: keep the wccm field and the hashtable
     * entries instead of clearing them.
     */
    String methodName = "initializeDeferredEJB";
    // If the method is absent, NotFoundException is caught and logged, and the remaining patches
    // still run.
    try {
      ctClass.getDeclaredMethod(methodName).instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
    
          // Replacing a write with an empty statement drops the assignment, so wccm keeps whatever
          // value it had before.
          if ("wccm".equals(f.getFieldName()) && f.isWriter()) {
            // NO webcontainercontextmetadata
            f.replace("");
          }
        }
    
        public void edit(MethodCall m) throws CannotCompileException {
          // The remove call is replaced by storing null as its result, so the entry stays in the
          // table and any caller reading the return value sees null.
          if ("com.ibm.ejs.util.FastHashtable".equals(m.getClassName()) && "remove".equals(m.getMethodName())) {
            m.replace("$_ = null;");
          }
        }
      });
    } catch(NotFoundException e) {
      log.log("Method '"+methodName+"' not found, looks like it's WAS 8: " + e.getMessage());
    }
    
    /**
     * Module startup: keep the wccm field and the hashtable entries,
     * and record when the module was last scanned for EJBs.
     */
    methodName = "startModule";
    try {
      ctClass.getDeclaredMethod(methodName).instrument(new ExprEditor() {
        // Per-editor flag so that only the first FastHashtable.get call found in startModule
        // receives the timestamp recording.
        private boolean lastScanTimeSavePatched = false;
        public void edit(FieldAccess f) throws CannotCompileException {
    
          if ("wccm".equals(f.getFieldName()) && f.isWriter()) {
            // NO webcontainercontextmetadata
            f.replace("");
          }
        }
    
        public void edit(MethodCall m) throws CannotCompileException {
          if ("com.ibm.ejs.util.FastHashtable".equals(m.getClassName()) && "remove".equals(m.getMethodName())) {
            m.replace("$_ = null;");
          }
          // For that first get call, the replacement stores the current time under the call's
          // first argument and then runs the original call with $proceed($$), keeping its result
          // in $_. If startModule makes three such get calls, only the first gains the put.
          if (WebspherePlugin.Feature_AddEjb) if (!lastScanTimeSavePatched && "com.ibm.ejs.util.FastHashtable".equals(m.getClassName()) && "get".equals(m.getMethodName())) {
            lastScanTimeSavePatched = true;
            m.replace("jrModuleScanTimes.put($1, new Long(System.currentTimeMillis())); $_ = $proceed($$);");
          }
        }
      });
    } catch(NotFoundException e) {
      log.log("Method '"+methodName+"' not found, looks like it's WAS 8: " + e.getMessage());
    }
    
    // True when the pool holds the EJB runtime class; this value selects which variant of each
    // generated method is used.
    boolean was8 = WebsphereUtil.hasEJBRuntime(cp);
    
    // processAddEjb runs first because, when the flag is on, jrReconfigureEJB's source calls
    // jrScanForNewEJBs, and Javassist can compile that call only if the method already exists on
    // the class.
    if (WebspherePlugin.Feature_AddEjb) processAddEjb(cp, cl, ctClass, was8);
    processReconfigureEjb(cp, cl, ctClass, was8);
    
  }

  /**
   * Adds jrReconfigureEJB(BeanMetaData), which redoes the final metadata step for one bean. Both
   * variants return early unless the container and the module are STARTED and the module version
   * is at least 30.
   */
  private void processReconfigureEjb(ClassPool cp, ClassLoader cl, CtClass ctClass, boolean was8) throws Exception {
    String methodBody;
    if (was8) {
      // WAS 8 variant: it reads module state and the MDO straight from the module metadata, clears
      // the bean's reference context, and then calls AbstractEJBRuntime.finishBMDInit reflectively
      // on ivEJBRuntime. setAccessible is needed because that method is not reachable from here. A
      // log line before and after shows whether the context was rebuilt.
      methodBody = "public void jrReconfigureEJB(com.ibm.ejs.container.BeanMetaData bmd) {" +
      "  if (!\"STARTED\".equals(getState()))    return;" +
      "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();" +
      "  if (!\"STARTED\".equals(mmd.ivDeployedModule.getState()))    return;" +
      "  if (mmd.ivModuleVersion < 30) {" +
      "    return;" +
      "  }" +
      "  com.ibm.ws.metadata.ModuleDataObject mdo = mmd.ivMDO;" +
      (WebspherePlugin.Feature_AddEjb ? "  this.jrScanForNewEJBs(mdo);" : "") +
      "  bmd.ivReferenceContext = null;" +
      "  if (jrLogger.isEnabled())" +
      "    jrLogger.log(\"Reconfigure: Removing reference context from \" + MiscUtil.identityToString(bmd)); " +
      "  java.lang.reflect.Method method = com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime.class.getDeclaredMethod(" +
      "      \"finishBMDInit\", new Class[] {com.ibm.ejs.container.BeanMetaData.class});" +
      "  method.setAccessible(true);" +
      "  method.invoke(this.ivEJBRuntime, new Object[] {bmd});" +
      "  if (jrLogger.isEnabled())" +
      "    jrLogger.log(\"Reconfigure: Reference context restored for \" + MiscUtil.identityToString(bmd) + \" ? \" + MiscUtil.identityToString(bmd.ivReferenceContext)); " +
      "}";
    } else {
      // Earlier variant: the deployed module is held by a soft reference, so when it has been
      // cleared the state check is skipped and work continues. The MDO comes from MDOTable by J2EE
      // name, and the handler-resolver argument is passed only when this server build has that
      // field.
      methodBody = "public void jrReconfigureEJB(com.ibm.ejs.container.BeanMetaData bmd) {" +
      "  if (!\"STARTED\".equals(getState()))    return;" +
      "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();" +
      "  DeployedModule deployedModule = (DeployedModule)mmd.ivDeployedModuleSoftRef.get();" +
      "  if (deployedModule != null && !\"STARTED\".equals(deployedModule.getState()))    return;" +
      "  if (mmd.ivModuleVersion < 30) {" +
      "    return;" +
      "  }" +
      "  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) MDOTable.get(mmd.getJ2EEName());" +
      (WebspherePlugin.Feature_AddEjb ? "  this.jrScanForNewEJBs(mdo);" : "") +
      "  com.ibm.ws.metadata.ComponentDataObject cdo = mdo.getComponentDataObject(bmd.j2eeName);" +
      (WebsphereUtil.hasWSHandlerResolver(cp) ? 
      "  ivEJBMDOrchestrator.finishBMDInit($1, cdo, defaultCnrJndiName, ivWebServicesHandlerResolver);" :
      "  ivEJBMDOrchestrator.finishBMDInit($1, cdo, defaultCnrJndiName);") +
      "}";
    }
    // Compiling the source here resolves every field and method it names against ctClass, so each
    // must already have been added or must exist in the original class.
    ctClass.addMethod(CtNewMethod.make(methodBody, ctClass));
  }

  /**
   * Adds jrAddEJB, jrScanForNewEJBs and jrScanForNewEJBsOnInstance, and on pre-WAS 8 also the
   * MMDTable bookkeeping in createMetaData. On every version it tries to patch uninstall.
   */
  private void processAddEjb(ClassPool cp, ClassLoader cl, CtClass ctClass, boolean was8) throws Exception {
    if (was8) {
      // The first call loads JrEjbRuntime via lookupClass and caches it. Only its name is used,
      // spliced into the source so the instanceof test and the cast compile against that class.
      Class jrEjbRuntimeClass = this.jrEjbRuntimeClass!=null ? this.jrEjbRuntimeClass : (this.jrEjbRuntimeClass=lookupClass("org.zeroturnaround.jrebel.websphere.ejb.JrEjbRuntime"));
      String jrEjbRuntimeClassName = jrEjbRuntimeClass.getName();
      
      // WAS 8 jrAddEJB hands the stream and MDO to the runtime together with containerObj when the
      // runtime is a JrEjbRuntime. Otherwise it logs the actual runtime class and returns false.
      ctClass.addMethod(CtNewMethod.make(
          "public boolean jrAddEJB(java.io.InputStream is, Object mdoObj) {" +
          "  if (this.ivEJBRuntime instanceof "+jrEjbRuntimeClassName+") {" +
          "    return (("+jrEjbRuntimeClassName+") this.ivEJBRuntime).jrAddEJB(is, mdoObj, this.containerObj);" +
          "  } else {" +
          "    jrLogger.log(\"EJB runtime is not instance of "+jrEjbRuntimeClassName+": \" + this.ivEJBRuntime.getClass().getName());" +
          "  }" +
          "  return false;" +
          "}", ctClass));
    } else {
    // Maps a module J2EE name to its EJBModuleMetaDataImpl. It is filled by the createMetaData
    // patch, read by jrAddEJB and cleared per module by the uninstall patch.
    ctClass.addField(CtField.make("public java.util.HashMap MMDTable = new java.util.HashMap();", ctClass));
    // Unlike the other method patches, this lookup is not wrapped in a try, so a missing
    // createMetaData ends process with a NotFoundException.
    ctClass.getDeclaredMethod("createMetaData").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("com.ibm.ws.metadata.ejb.EJBMDOrchestrator".equals(m.getClassName()) && "createEJBModuleMetaDataImpl".equals(m.getMethodName())) {
          // Runs the original factory call, records its result under the result's own J2EE name,
          // and returns that same object to the caller.
          m.replace("com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $proceed($$);MMDTable.put(mmd.getJ2EEName(), mmd);$_ = mmd;");
        }
      }
    });
    
    // The return type's name is spliced in as the declared type of batchCtx in jrAddEJB, so the
    // generated code matches whatever type this server build's getBatchContext returns.
    String wsnBatchModeContextTypeName = ctClass.getDeclaredMethod("getBatchContext").getReturnType().getName();
    
    // Pre-WAS 8 jrAddEJB parses the class bytes with WebSphere's annotation reader (reached
    // reflectively) into a ClassDataObject. Only EJB types 2 and 3 with no existing home record go
    // on to processBean, binding and startup. If EJB_NAME is missing, the SHORT_CLASS_NAME entry
    // names the bean. It returns false for a null MDO, a missing name, an existing bean or any
    // other type, and true otherwise, including after a caught and logged exception. ivContextLock
    // is held throughout, and the finally block unlocks it and closes the stream.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrAddEJB(java.io.InputStream is, Object mdoObj) {" +
        "  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) mdoObj;" +
        "  if (mdo == null) {" +
        "     jrLogger.log(\"ModuleDataObject was null, can't add EJB without MDO\"); return false; " +
        "  }" +
        "  com.ibm.websphere.csi.J2EEName modName = mdo.iv_Key;" +
        "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) MMDTable.get(modName);" +
        "  boolean unlockNeeded = false;" +
        "  try {" +
        "    ivContextLock.lock();" +
        "    unlockNeeded = true;" +
        "    com.ibm.ws.metadata.annotations.AnnotationConfigReader acr = new com.ibm.ws.metadata.annotations.AnnotationConfigReader();" +
        "    org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(is);" +
        "    org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(true);" +
        "    java.lang.reflect.Method getClassAdapter = acr.getClass().getDeclaredMethod(\"getClassAdapter\", new Class[] {" +
        "      org.objectweb.asm.ClassWriter.class," +
        "      com.ibm.ws.metadata.annotations.AnnotationConfigReader.class," +
        "      com.ibm.ws.metadata.ModuleDataObject.class" +
        "    });" +
        "    getClassAdapter.setAccessible(true);" +
        "    com.ibm.ws.metadata.annotations.ASMClassAdapter classAdapter = (com.ibm.ws.metadata.annotations.ASMClassAdapter) getClassAdapter.invoke(acr, new Object[] {cw, acr, mdo});" +
        "    cr.accept(classAdapter, false);" +
        "    java.lang.reflect.Method getCDO = classAdapter.getClass().getDeclaredMethod(\"getCDO\", new Class[0]);" +
        "    getCDO.setAccessible(true);" +
        "    com.ibm.ws.metadata.ClassDataObject classDataObject = (com.ibm.ws.metadata.ClassDataObject) getCDO.invoke(classAdapter, new Object[0]);" +
        "    com.ibm.websphere.csi.J2EEName ejbName = null;" +
        "    boolean isNewBean = false;" +
        "    if (classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE) != null && this.containerObj != null) {" +
        "      Integer ejbType = (Integer) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE);" +
        "      if (ejbType.intValue() == 2 || ejbType.intValue() == 3) {" +  // Stateless or Stateful
        "        String componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_NAME);" +
        "        if (componentName == null) {" +
        "          componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.SHORT_CLASS_NAME);" +
        "        }" +
        "        if (componentName == null) {" +
        "          jrLogger.log(\"Component name for EJB was null\");" +
        "          return false;" +
        "        }" +
        "        ejbName = com.ibm.ws.metadata.MetaDataOrchestrator.sv_J2EENameFactory.create(modName.getApplication(), modName.getModule(), componentName);" +
        "        if (containerObj.homeOfHomes.getHomeRecord(ejbName) != null) {" +
        "          return false;" +
        "        }" +
        "        isNewBean = true;" +
        "        jrLogger.echo(\"Found new session EJB: \" + ejbName);" +
        "      }" +
        "    }" +
        "    if (!isNewBean) return false;" +
        "    com.ibm.ws.metadata.ComponentDataObject eb = mdo.getComponentDataObject(ejbName);" +
        "    Integer version = (Integer)mdo.getEntry(com.ibm.ws.metadata.MDOFields.MODULE_VERSION);" +
        "    if (version.intValue() >= 30) {" +
        "      boolean metadataComplete = ((Boolean) mdo.getEntry(com.ibm.ws.metadata.MDOFields.METADATA_COMPLETE)).booleanValue();" +
        "      if (!(metadataComplete)) {" +
        "        eb.finishCDO();" +
        "      }" +
        "    }" +
        (WebsphereUtil.hasWSHandlerResolver(cp) ? 
        "    com.ibm.ejs.container.HomeRecord homeRecord = this.ivEJBMDOrchestrator.processBean(eb, mdo, mmd, null, this.containerObj, this.defaultCnrJndiName, this.ivWebServicesHandlerResolver, this.cfjndiMap, initAtStartup, initAtStartupSet);" :
        "    com.ibm.ejs.container.HomeRecord homeRecord = this.ivEJBMDOrchestrator.processBean(eb, mdo, mmd, null, this.containerObj, this.defaultCnrJndiName, this.cfjndiMap, initAtStartup, initAtStartupSet);") +
        "    String appName = (String)mdo.getEntry(com.ibm.ws.metadata.MDOFields.APPLICATION_NAME);" +
        "    homeRecord.setAppName(appName);" +
        "    com.ibm.ejs.container.BeanMetaData bmd = homeRecord.getBeanMetaData();" +
        "" +
        "    this.ivEJBMDOrchestrator.validateMergedMetaData(bmd, eb);" +
        "    com.ibm.ws.runtime.service.ApplicationMgr appMgr = (com.ibm.ws.runtime.service.ApplicationMgr) getService(com.ibm.ws.runtime.service.ApplicationMgr.class);" +
        "    boolean dobind = appMgr.doBind();" +
        "    javax.naming.Context ctx = getContext();" +
        (wsnBatchModeContextTypeName) + " batchCtx = getBatchContext(ctx);" +
        "    if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrIncrementEJBCount();" +
        "    if (bmd.ivDeferEJBInitialization) {" +
        "      lazyBindRemoteInterfaces(eb, homeRecord, batchCtx, ctx, dobind, bmd);" +
        "      lazyBindLocalInterfaces(eb, homeRecord, batchCtx, bmd);" +
        "    } else {" +
        "      put(bmd.j2eeName, bmd);" +
        "      com.ibm.websphere.csi.HomeWrapperSet home = startBean(bmd, this.containerObj);" +
        "      if (dobind) {" +
        "        bindRemoteInterfaces(eb, homeRecord, home, bmd, batchCtx, ctx, dobind);" +
        "      }" +
        "      Object lHome = home.getLocal();" +
        "      bindLocalInterfaces(eb, homeRecord, lHome, batchCtx, bmd);" +
        "      mmd.freeResourcesAfterAllBeansInitialized(bmd);" +
        "    }" +
        "    bindAmbiguousReferences(homeRecord, batchCtx, ctx, dobind);" +
        "    jrLogger.echo(\"Deployed new EJB: \" + bmd.j2eeName);" +
        "  } catch (Exception e) {" +
        "    jrLogger.error(e);" +
        "  } finally {" +
        "    if (unlockNeeded) {" +
        "      ivContextLock.unlock();" +
        "    }" +
        "    try {" +
        "      is.close();" +
        "    } catch (Exception e) {}" +
        "  }" +
        "  return true;" +
        "}", ctClass));
    }
    
    
    // Prefers the MODULE_FILE constant of MDOFields. If looking it up throws, EJB_MODULE_FILE is
    // used instead, and the chosen name is spliced into the scanning source.
    String filefield = "MODULE_FILE";
    try {
      cp.get("com.ibm.ws.metadata.MDOFields").getDeclaredField(filefield);
    } catch(Exception e2) {
      filefield = "EJB_MODULE_FILE";
    }
    
    // jrScanForNewEJBs gathers the rebel source directories of each runtime classpath entry in the
    // module archive. If any step throws, it falls back to the rebel URLs of the module class
    // loader. Files passed by the ModifiedClassFileScanner filter go to jrAddEJB, and the result
    // is true if any call returned true. A module never scanned uses time 0. The new scan time is
    // stored after the loop, and it returns false when there are no URLs.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrScanForNewEJBs(Object mdoObj) {" +
        "  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) mdoObj;" +
        "  if (mdo == null) {" +
        "    jrLogger.log(\"ModuleDataObject was null, can't scan EJBs without MDO\"); return false; " +
        "   }" +
        "  boolean result = false;" +
        "  if (mdo.ivScannedClasses == null) {" +
        "    mdo.ivScannedClasses = new java.util.HashSet();" +
        "  }" +
        "  com.ibm.websphere.csi.J2EEName modName = mdo.iv_Key;" +
        "  URL[] urls = null;" +
        "  try {" +
        "    org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ArchiveImpl archive = (org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ArchiveImpl) mdo.getEntry(com.ibm.ws.metadata.MDOFields."+filefield+");" +
        "    List urlsList = new ArrayList();" +
        "    for (int a = 0; a < archive.getRuntimeClassPath().length; a++) {" +
        "      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new java.io.File(archive.getRuntimeClassPath()[a]));" +
        "      if (sources != null) {" +
        "        for (int i = 0; i < sources.length; i++) {" +
        "          try {" +
        "            urlsList.add(sources[i].getFile().toURI().toURL());" +
        "          } catch (MalformedURLException e) {" +
        "            jrLogger.log(\"Error getting URL from: \" + sources[i].getFile());" +
        "          }" +
        "        }" +
        "      }" +
        "    }" +
        "    urls = (URL[]) urlsList.toArray(new URL[urlsList.size()]);" +
        "  } catch (Exception e) {" +
        "    jrLogger.log(\"Some problem with getting the module source, reverting to old, error: \" + e.getMessage());" +
        "    ClassLoader modCl = (ClassLoader) mdo.getEntry(com.ibm.ws.metadata.MDOFields.CLASSLOADER);" +
        "    urls = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().getRebelURLs(modCl);" +
        "  }" +
        "  if (urls != null && urls.length > 0) {" +
        "    jrLogger.log(\"Scanning for new EJBs in module: \" + modName);" +
        "    org.zeroturnaround.jrebel.websphere.util.AScannerDarkly scanner = new org.zeroturnaround.jrebel.websphere.util.AScannerDarkly();" +
        "    Long lastScanTime = (Long) jrModuleScanTimes.get(modName);" +
        "    if (lastScanTime == null) {" +
        "      lastScanTime = new Long(0L);" +
        "    }" +
        "    java.util.Iterator i = scanner.getChangedFiles(urls, new org.zeroturnaround.jrebel.websphere.util.ModifiedClassFileScanner(lastScanTime.longValue()));" +
        "    while (i.hasNext()) {" +
        "      org.zeroturnaround.jrebel.websphere.util.AScannerDarkly.ResourceEntry res = " +
        "          (org.zeroturnaround.jrebel.websphere.util.AScannerDarkly.ResourceEntry) i.next();" +
        "      java.io.InputStream is = null;" +
        "      try {" +
        "        is = res.getInputStream();" +
        "        result |= jrAddEJB(is, mdo);" +
        "      } catch (Exception e) {" +
        "        jrLogger.error(e);" +
        "        if (is!=null) try { is.close(); } catch(Exception e1) {}" +
        "      }" +
        "    }" +
        "    jrModuleScanTimes.put(modName, new Long(System.currentTimeMillis()));" +
        "    scanner.closeAll();" +
        "  }" +
        "  return result;" +
        "}", ctClass));
    
    // Static entry point for callers with no container reference. It relies on __instance having
    // been set by a constructor and returns false unless that container is STARTED.
    ctClass.addMethod(CtNewMethod.make(
        "public static boolean jrScanForNewEJBsOnInstance(Object mdoObj) {" +
        "  if (!\"STARTED\".equals(__instance.getState()))    return false;" +
        "  return __instance.jrScanForNewEJBs(mdoObj);" +
        "}", ctClass));
    
    /**
     * On uninstall, drop the module metadata from the table and notify it of the undeploy.
     */
    String methodName = "uninstall";

    try {
      // insertBefore runs ahead of uninstall's own body: $1 is its first parameter. The module
      // metadata is removed from MMDTable, and jrOnUndeploy is called when the metadata is a
      // JrEJBModuleMetaData.
      ctClass.getDeclaredMethod(methodName).insertBefore("" +
        "com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) $1.getMetaData();" +
        "MMDTable.remove(mmd.getJ2EEName());" +
        "if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {" +
        "  ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrOnUndeploy();" +
      "}");
    } catch(NotFoundException e) {
      log.log("Method '"+methodName+"' not found, looks like it's WAS 8: " + e.getMessage());
    }
  }

  /**
   * Loads the class with Class.forName. A ClassNotFoundException is rethrown as a
   * NoClassDefFoundError carrying it as the cause, so the failure surfaces as an unchecked Error.
   */
  static Class lookupClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }


}
