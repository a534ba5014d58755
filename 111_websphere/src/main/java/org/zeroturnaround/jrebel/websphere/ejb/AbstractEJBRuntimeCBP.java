/*
 * Rewrites the WebSphere EJB runtime class so that a bean class appearing after deployment can be
 * registered in a running module. Module metadata created in createModuleMetaData is recorded in
 * an added MMDTable keyed by J2EE name, and uninstall removes it again. The added jrAddEJB method
 * looks that metadata up by the module data object's key, builds bean metadata and installs a
 * home. The ivMDO stores in startModule and the unload calls in deferred initialisation are
 * dropped, so the objects jrAddEJB relies on stay in place between deployment and a later add.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;

/**
 * Patches AbstractEJBRuntime so that new EJBs can be added at runtime.
 */

public class AbstractEJBRuntimeCBP extends JavassistClassBytecodeProcessor {

  /**
   * The logger, the metadata table and the JrEjbRuntime interface are added before any method is
   * rewritten. The injected source of jrAddEJB and of the uninstall hook names jrLogger and
   * MMDTable, and Javassist compiles that source against the class as it stands at that moment.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected field initialiser below name Logger and LoggerFactory without package
    // qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    // This static logger is shared by all injected code in the rewritten class and prefixes its
    // messages with the plugin's product prefix.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\""+ WebspherePlugin.PRODUCT_PREFIX +"\");", ctClass));

    // Keep track of module metadata because its used in the new add method to create a metadata
    // This way we avoid reparsing the whole module just to add one EJB
    ctClass.addField(CtField.make("public java.util.HashMap MMDTable = new java.util.HashMap();", ctClass));

    // Add the JrEjbRuntime interface
    ctClass.addInterface(cp.get((jrEjbRuntimeClass == null
        ? (jrEjbRuntimeClass = classForName("org.zeroturnaround.jrebel.websphere.ejb.JrEjbRuntime"))
        : jrEjbRuntimeClass).getName()));

    // We need this to store all the module metadata objects 
    instrumentCreateModuleMetadata(ctClass);

    // Adds a method to add runtime EJB beans if defined in additional module
    addJrAddEjbMethod(ctClass);

    // Drop writes of ivMDO so that the module data object stays available for adding beans
    String methodName = "startModule";
    // An empty replacement discards each store to ivMDO inside startModule, so that method leaves
    // the field's earlier value untouched. Reads of the field are not changed.
    ctClass.getDeclaredMethod(methodName).instrument(new ExprEditor() {
      private boolean lastScanTimeSavePatched = false;

      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("ivMDO".equals(f.getFieldName()) && f.isWriter()) {
          f.replace("");
        }
      }
    });

    // Catch module uninstall
    methodName = "uninstall";
    // $1 is the first argument of uninstall, cast to EJBModuleMetaDataImpl. Removing by
    // getJ2EEName uses the same key as the put in createModuleMetaData, so a later jrAddEJB for
    // that name finds no stale metadata. jrOnUndeploy runs only for metadata of the
    // JrEJBModuleMetaData subtype.
    ctClass.getDeclaredMethod(methodName).insertBefore(
        "com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $1;"
        + "MMDTable.remove(mmd.getJ2EEName());"
        + "if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {"
        + "  ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrOnUndeploy();"
        + "}");

    // Remove unload calls from deferred EJB initialization
    ctClass.getDeclaredMethod("initializeDeferredEJBImpl").instrument(new ExprEditor() {
      // Calls are matched by method name only, so every call named unload in
      // initializeDeferredEJBImpl is dropped whatever its receiver type.
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("unload")) {
          m.replace("");
        }
      }
    });

  }

  /**
   * Adds Java method responsible for adding new EJBs to the existing software.
   * @param ctClass
   * @throws CannotCompileException
   */
  private void addJrAddEjbMethod(CtClass ctClass) throws CannotCompileException {

    // Returns false when mdo is null, when the class is not a bean of type 2, 3 or 4, when no
    // component name exists, or when a home under that name is already registered. Those returns
    // still run the finally block, which releases ivContextLock only if lock() returned and always
    // closes the stream. The class bytes pass through the server's own annotation adapter, reached
    // by reflection, to yield a class data object. For example, application A, module M and a
    // class with no EJB name but short name OrderBean give the J2EE name A, M, OrderBean.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrAddEJB(java.io.InputStream is, Object mdoObj, Object ejsContainerObj) {"
        + "  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) mdoObj;"
        + "  com.ibm.ejs.container.EJSContainer ejsContainer = (com.ibm.ejs.container.EJSContainer) ejsContainerObj;"
        // An EJB cannot be added without a module data object
        + "  if (mdo == null) {"
        + "     jrLogger.log(\"ModuleDataObject was null, can't add EJB without MDO\"); return false; "
        + "  }"
        + "  com.ibm.websphere.csi.J2EEName modName = mdo.iv_Key;"
        + "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) MMDTable.get(modName);"

        + "  boolean unlockNeeded = false;"
        + "  try {"
        + "    ivContextLock.lock();"
        + "    unlockNeeded = true;"
        + "    com.ibm.ws.metadata.annotations.AnnotationConfigReader acr = new com.ibm.ws.metadata.annotations.AnnotationConfigReader();"

        // This determines whether we want to proceed with adding a new session bean
        + "    org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(is);"
        + "    org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(org.objectweb.asm.ClassWriter.COMPUTE_MAXS);"
        + "    java.lang.reflect.Method getClassAdapter = acr.getClass().getDeclaredMethod(\"getClassAdapter\", new Class[] {"
        + "      org.objectweb.asm.ClassWriter.class,"
        + "      com.ibm.ws.metadata.annotations.AnnotationConfigReader.class,"
        + "      com.ibm.ws.metadata.ModuleDataObject.class"
        + "    });"
        + "    getClassAdapter.setAccessible(true);"
        + "    com.ibm.ws.metadata.annotations.ASMClassAdapter classAdapter = (com.ibm.ws.metadata.annotations.ASMClassAdapter) getClassAdapter.invoke(acr, new Object[] {cw, acr, mdo});"
        + "    cr.accept(classAdapter, org.objectweb.asm.ClassReader.SKIP_DEBUG);"
        + "    java.lang.reflect.Method getCDO = classAdapter.getClass().getDeclaredMethod(\"getCDO\", new Class[0]);"
        + "    getCDO.setAccessible(true);"
        + "    com.ibm.ws.metadata.ClassDataObject classDataObject = (com.ibm.ws.metadata.ClassDataObject) getCDO.invoke(classAdapter, new Object[0]);"

        // Parse CDOs and MDOs to find out whether we have EJBs defined in new modules
        + "    com.ibm.websphere.csi.J2EEName ejbName = null;"
        + "    boolean isNewBean = false;"
        + "    if (classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE) != null && ejsContainer != null) {"
        + "      Integer ejbType = (Integer) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE);"
        + "      if (ejbType.intValue() == 2 || ejbType.intValue() == 3 || ejbType.intValue() == 4) {"
        + "        String componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_NAME);"
        + "        if (componentName == null) {"
        + "          componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.SHORT_CLASS_NAME);"
        + "        }"
        + "        if (componentName == null) {"
        + "          jrLogger.log(\"Component name for EJB was null\");"
        + "          return false;"
        + "        }"
        + "        ejbName = com.ibm.ws.metadata.MetaDataOrchestrator.sv_J2EENameFactory.create(modName.getApplication(), modName.getModule(), componentName);"
        // Home has been added already
        + "        if (ejsContainer.homeOfHomes.getHomeRecord(ejbName) != null) {"
        + "          return false;"
        + "        }"
        + "        isNewBean = true;"
        + "        jrLogger.echo(\"Found new session EJB: \" + ejbName);"
        + "      }"
        + "    }"
        + "    if (!isNewBean) return false;"
        + "    com.ibm.ws.metadata.ComponentDataObject eb = mdo.getComponentDataObject(ejbName.toString());"
        + "    if (eb == null) "
        + "      eb = mdo.getComponentDataObject(ejbName.getComponent());"
        + "    Integer version = (Integer)mdo.getEntry(com.ibm.ws.metadata.MDOFields.MODULE_VERSION);"
        + "    if (version.intValue() >= 30) {"
        + "      boolean metadataComplete = ((Boolean) mdo.getEntry(com.ibm.ws.metadata.MDOFields.METADATA_COMPLETE)).booleanValue();"
        + "      if (!(metadataComplete)) {"
        + "        eb.finishCDO();"
        + "      }"
        + "    }"

        + "    com.ibm.ejs.container.BeanMetaData bmd = createBeanMetaData(mmd, mdo, eb);"
        + "    if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {"
        + "      ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrIncrementEJBCount();"
        + "    } else {"
        + "      jrLogger.log(\"Module metadata is not instance of org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData: \" "
        + "          + mmd.getClass().getName());"
        + "    }"
        + "    this.ivEJBMDOrchestrator.processEJBJarBindings(mmd, mdo);"
        + "    addHome(bmd);"
        + "    jrLogger.echo(\"Deployed new EJB: \" + bmd.j2eeName);"
        + "  } catch (Exception e) {"
        + "    jrLogger.error(e);"
        + "  } finally {"
        + "    if (unlockNeeded) {"
        + "      ivContextLock.unlock();"
        + "    }"
        + "    try {"
        + "      is.close();"
        + "    } catch (Exception e) {}"
        + "  }"
        + "  return true;"
        + "}", 
        ctClass));
    
  }

  /**
   * Instruments createModuleMetadata to store modules in MMDTable.
   * @param ctClass
   * @throws CannotCompileException
   * @throws NotFoundException 
   */
  private void instrumentCreateModuleMetadata(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("createModuleMetaData").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls whose declared owner is EJBMDOrchestrator and whose name is
        // createEJBModuleMetaDataImpl are wrapped, and other calls in createModuleMetaData are
        // left as they are.
        if ("com.ibm.ws.metadata.ejb.EJBMDOrchestrator".equals(m.getClassName()) 
          && "createEJBModuleMetaDataImpl".equals(m.getMethodName()) ) { // find createEJBModuleMetaDataImpl call of EJBMDOrchestrator
            // $proceed($$) makes the original call with the same arguments. Its result is stored
            // under its J2EE name and assigned to $_, so the caller receives the same object as
            // before. HashMap.put replaces any earlier entry with that name, so one entry per
            // module name remains.
            m.replace("com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $proceed($$);"
              + "MMDTable.put(mmd.getJ2EEName(), mmd);"
              + "$_ = mmd;");
        } 
      }});
  }

/**
 * Holds the JrEjbRuntime Class after its first lookup in process. Only its name is used, to fetch
 * the matching CtClass from the pool.
 */
static Class jrEjbRuntimeClass;

/**
 * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
 */
static Class classForName(String className) {
  try {
    // Class.forName with one argument resolves through the loader that defined this processor
    // class, not through the server loader passed to process.
    return Class.forName(className);
  } catch (ClassNotFoundException e) {
    // NoClassDefFoundError has no constructor taking a cause, so initCause attaches the
    // ClassNotFoundException and the cast restores the error type for the throw.
    throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
  }
}
}
