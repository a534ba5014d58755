/*
 * Rewrites a WebSphere EJB metadata orchestrator class at load time with Javassist so that the
 * method metadata of an existing BeanMetaData can be built again. process first probes the class
 * pool for three server features. It then adds a logger field, adds a getInjectionTargets helper
 * if needed, and adds jrReProcessMethodMetadata, whose source is put together from string pieces
 * chosen by those probes. When the EJB runtime probe succeeds, it also edits
 * finishBMDInitWithReferenceContext so that method no longer clears state the generated method
 * reads later, such as bmd.wccm.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJBMDOrchestratorCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source strings use short names such as List, Method,
    // BeanMetaData, InjectionTarget and DeploymentUtil without qualifying them.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.ibm.ejs.container");
    cp.importPackage("com.ibm.ejs.container.interceptors");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("com.ibm.ws.metadata");
    cp.importPackage("com.ibm.ws.metadata.ejb");
    cp.importPackage("com.ibm.ejs.container.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Each flag comes from a class-pool probe. isWas8 selects the one-argument activity-session
    // call, the helper method, the interceptor block and the later patch. isWas7 only chooses
    // between the field names ejbJarFile and ejbjar. isWas85 adds a ByteCodeMetaData argument to
    // processMethodMetadata.
    boolean isWas7 = WebsphereUtil.hasWCCMMetaDataWithEjbJarFile(cp);
    boolean isWas8 = WebsphereUtil.hasEJBRuntime(cp);
    boolean isWas85 = WebsphereUtil.hasByteCodeMetaData(cp);

    // The logger is compiled into the target class as a static field, because the generated method
    // bodies refer to it as jrLogger and cannot see this processor's own field.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));
    try {
      // The lookup matches both parameter types, so an existing method with that exact signature
      // is kept. The NotFoundException branch runs only when no such method is declared.
      ctClass.getDeclaredMethod("getInjectionTargets", cp.get(new String[] {"com.ibm.ejs.container.BeanMetaData", "java.lang.Class" }));
    } catch (NotFoundException e) {
      // The helper is added only with the EJB runtime present, because the generated code calls
      // getInjectionTargets only in that same branch.
      if (isWas8) {
        ctClass.addMethod(CtNewMethod.make("private InjectionTarget[] getInjectionTargets(BeanMetaData bmd, Class beanClass) {" +
          "  return bmd.ivReferenceContext.getInjectionTargets(beanClass);" +
          "}" , ctClass));
      }
    }
    // In the generated method, a null bmd.wccm throws IllegalStateException. A missing ejbjar or
    // assembly descriptor leaves the transaction, security and exclude lists null. The
    // activity-session list is read only when the bean does not use bean-managed activity
    // sessions. Timer and web-service methods come from getTimerMethods when the target declares
    // one. Otherwise they come from ivTimeoutMethod or the timed-object interface, plus the bean
    // class for type 2 beans in module version 30 or above. compressBeanTypeMap[bmd.type] maps the
    // bean type index before processMethodMetadata runs.
    ctClass.addMethod(CtNewMethod.make("public void jrReProcessMethodMetadata(com.ibm.ejs.container.BeanMetaData bmd) {" +
      "   List transactionList = null;" +
      "  List securityList = null;" +
      "  org.eclipse.jst.j2ee.ejb.ExcludeList excludeList = null;" +
      "  List activitySessionList = null;" +
      "  if (bmd.wccm == null) {" +
      "    throw new IllegalStateException(\"bmd.wccm is null\");" +
      "  }" +
      "  org.eclipse.jst.j2ee.ejb.EJBJar ejbjar = bmd.wccm.ejbjar;" +
      "  if (ejbjar != null) {" +
      "    org.eclipse.jst.j2ee.ejb.AssemblyDescriptor assemblyDescriptor = ejbjar.getAssemblyDescriptor();" +
      "    if (assemblyDescriptor != null) {" +
      "      transactionList = assemblyDescriptor.getMethodTransactions();" +
      "      securityList = assemblyDescriptor.getMethodPermissions();" +
      "      excludeList = assemblyDescriptor.getExcludeList();" +
      "    }" +
      "  }" +
      "  if (jrLogger.isEnabled()) {" +
      "    jrLogger.log(\"transactionList: \" + transactionList);" +
      "    jrLogger.log(\"securityList: \" + securityList);" +
      "    jrLogger.log(\"excludeList: \" + excludeList);" +
      "  }" +
      "  if (!(bmd.usesBeanManagedAS)) {" +
       (isWas8 ?
         "activitySessionList = bmd.container.getContainerExtensionFactory().getActivitySessionAttributes(bmd);" :
         "activitySessionList = bmd.container.getContainerExtensionFactory().getActivitySessionAttributes(" +
         "    bmd.wccm." + (isWas7 ? "ejbJarFile" : "ejbjar") + "," +
         "    bmd.j2eeName);"
       ) +
      "  }" +
      "  if (jrLogger.isEnabled()) {" +
      "     jrLogger.log(\"activitySessionList: \" + activitySessionList);" +
      "  }" +
      "  Method[] localBeanMethods = DeploymentUtil.getMethods(bmd.localInterfaceClass, bmd.ivBusinessLocalInterfaceClasses);" +
      "  Method[] remoteBeanMethods = DeploymentUtil.getMethods(bmd.remoteInterfaceClass, bmd.ivBusinessRemoteInterfaceClasses);" +
      "  Method[] webserviceMethods = DeploymentUtil.getMethods(bmd.webserviceEndpointInterfaceClass, null);" +
      "  Method[] localHomeMethods = DeploymentUtil.getMethods(bmd.localHomeInterfaceClass, null);" +
      "  Method[] remoteHomeMethods = DeploymentUtil.getMethods(bmd.homeInterfaceClass, null);" +
      (hasMethod(ctClass, "getTimerMethods") ?
        "  Method[] timerMethods = getTimerMethods(bmd, bmd.ivCDO);" +
        "  if ((bmd.ivHasWebServiceEndpoint) && ((bmd.webserviceEndpointInterfaceClass == null) || (bmd.ivCDO.getEntry(ComponentDataObjectFields.WEBSERVICE_ENDPOINT) != null))) {" +
        "    webserviceMethods = DeploymentUtil.getMethods(bmd.enterpriseBeanClass, null);" +
        "  }"
        :
        "  Method[] timerMethods = null;" +
        "  if (bmd.ivTimeoutMethod != null) {" +
        "    timerMethods = new Method[] { bmd.ivTimeoutMethod };" +
        "  } else if (bmd.isTimedObject) {" +
        "    timerMethods = DeploymentUtil.getMethods(BeanMetaData.svTimedObjectClass, null);" +
        "  }" +
        "  if ((bmd.webserviceEndpointInterfaceClass == null) && (bmd.ivModuleVersion >= 30) && (bmd.type == 2)) {" +
        "    webserviceMethods = DeploymentUtil.getMethods(bmd.enterpriseBeanClass, null);" +
        "  }"
      ) +
      "  Method[] allPublicMethods = bmd.enterpriseBeanClass.getMethods();" +
      "  processMethodMetadata(bmd, " + (isWas85 ?"new ByteCodeMetaData(bmd.enterpriseBeanClass, allPublicMethods)," : "") +
      "    compressBeanTypeMap[bmd.type], transactionList, securityList, excludeList, activitySessionList, " +
      "    localBeanMethods, remoteBeanMethods, timerMethods, webserviceMethods, localHomeMethods, remoteHomeMethods, allPublicMethods);" +
      (isWas8 ?
        "  if (bmd.ivReferenceContext == null) {" +
        "    if (jrLogger.isEnabled())" +
        "       jrLogger.log(\"Skip interceptors for \" + MiscUtil.identityToString(bmd) + \" no reference context\");" +
        "    return;" +
        "  }" +
        "  Map methodInfoMap = createEJBMethodInfoMap(bmd, allPublicMethods);" +
        "  if ((bmd.type == 4) && (!bmd._moduleMetaData.isEJBDeployed())) {" +
        "    initializeSFSBInitMethodMap(bmd, allPublicMethods);" +
        "    if (bmd.ivModuleVersion >= 30){" +
        "      flagSFSBRemoveMethods(bmd, allPublicMethods, methodInfoMap);" +
        "    }" +
        "  }" +
        "  initializeInterceptorMD(bmd, methodInfoMap);" +
        "  bmd.ivBeanInjectionTargets = getInjectionTargets(bmd, bmd.enterpriseBeanClass);" +
        "  InterceptorMetaData imd = bmd.ivInterceptorMetaData;" +
        "  if (imd != null) {" +
        "    Class[] interceptorClasses = imd.ivInterceptorClasses;" +
        "    if ((interceptorClasses != null) && (interceptorClasses.length > 0)) {" +
        "      InjectionTarget[][] interceptorInjectionTargets = new InjectionTarget[interceptorClasses.length][0];" +
        "      for (int i = 0; i < interceptorClasses.length; i++) {" +
        "        Class oneInterceptorClass = interceptorClasses[i];" +
        "        InjectionTarget[] targets = getInjectionTargets(bmd, oneInterceptorClass);" +
        "        interceptorInjectionTargets[i] = targets;" +
        "      }" +
        "      imd.ivInterceptorInjectionTargets = interceptorInjectionTargets;" +
        "    }" +
        "  }"
        : ""
      ) +
      "}",
      ctClass));

    // Without the EJB runtime the generated method is all that is added, and
    // finishBMDInitWithReferenceContext is left untouched.
    if (!isWas8) {
      log.log("EJBRuntime is not available. Looks like it's WAS 7 or earlier.");
      return;
    }

    // The method is looked up by name alone, so a missing method throws NotFoundException out of
    // process.
    CtMethod ctMethod = ctClass.getDeclaredMethod("finishBMDInitWithReferenceContext");
    ctMethod.instrument(new ExprEditor() {

      // Every write to a field named wccm or ivCDO inside that method is turned into an empty
      // statement, on whatever object it targets. The fields therefore keep their earlier values.
      // This matters because the generated method throws when bmd.wccm is null and may read
      // bmd.ivCDO.
      public void edit(FieldAccess f) throws CannotCompileException {
        if (("wccm".equals(f.getFieldName()) ||
          "ivCDO".equals(f.getFieldName())) &&
          f.isWriter()) {
          f.replace("");
        }
      }

      // The removeTemporaryMethodData call is dropped entirely. The removeEJBInterceptorBindings
      // call is replaced by setting its result to null, so code that uses its return value gets
      // null and the bindings stay in place.
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("removeTemporaryMethodData")) {
          m.replace("");
        } else if (m.getMethodName().equals("removeEJBInterceptorBindings")) {
          m.replace("$_ = null;");
        }
      }

    });
  }

  /**
   * Only methods declared on the class itself count, with any signature. This is why a
   * getTimerMethods inherited from a superclass picks the fallback timer branch.
   */
  public boolean hasMethod(CtClass ctClass, String method) {
    try {
      ctClass.getDeclaredMethod(method);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
