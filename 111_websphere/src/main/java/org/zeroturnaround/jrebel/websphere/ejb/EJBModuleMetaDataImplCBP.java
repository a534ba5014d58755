/*
 * Rewrites a WebSphere EJB module metadata class so that per-module bean data stays available
 * after all beans are initialized. The rewrite is skipped when the orchestrator probe fails.
 * Otherwise freeResourcesAfterAllBeansInitialized is stopped from clearing four type maps and from
 * making remove calls, and it keeps freeResources false for modules that have rebel URLs. The
 * class is made to implement JrEJBModuleMetaData, with duplicate-wrapper tracking, an EJB count
 * hook and an undeploy reset. getComponentMetaDatas is trimmed to its non-null prefix, which pairs
 * with the one-slot array growth added on servers without the EJB runtime.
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

public class EJBModuleMetaDataImplCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Returning here leaves the class exactly as loaded.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }

    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The set is static, so one set is shared by every instance of this class from the same
    // loader. jrOnUndeploy therefore empties it for all modules at once.
    ctClass.addField(CtField.make("private static Set __registeredWrapperSet = new HashSet();", ctClass));

    // patch the method to not clear these
    ctClass.getDeclaredMethod("freeResourcesAfterAllBeansInitialized").instrument(new ExprEditor() {
      // Only writes are dropped, so reads of the four maps still work. The maps keep the contents
      // they held before the method ran.
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isWriter() &&
          ("ivInterceptorTypeMap".equals(f.getFieldName()) ||
          "ivSessionTypeMap".equals(f.getFieldName()) ||
          "ivEntityTypeMap".equals(f.getFieldName()) ||
          "ivMessageDrivenTypeMap".equals(f.getFieldName()))) {
          f.replace("");
        }
      }
    });

    ctClass.getDeclaredMethod("freeResourcesAfterAllBeansInitialized").instrument(new ExprEditor() {
      // Every call named remove inside the method is suppressed, whatever its receiver. Setting $_
      // to null gives any call used as a value a null result.
      public void edit(MethodCall methodCall) throws CannotCompileException {
        if (methodCall.getMethodName().equals("remove")) {
          methodCall.replace("$_ = null;"); //disable this call
        }
      }
    });

    // The interface is resolved by name through the class pool, so the target class must be able
    // to see JrEJBModuleMetaData.
    ctClass.addInterface(cp.getCtClass(JrEJBModuleMetaData.class.getName()));

    // The first call with a given name records it and returns false, and later calls with an equal
    // name return true. For example, calls with "A" and then "A" again return false and then true.
    ctClass.addMethod(CtNewMethod.make("public boolean jrOnWrapperCreatedIsDuplicate(Object beanName) {" +
      "  if (__registeredWrapperSet.contains(beanName)) {" +
      "    return true;" +
      "  } else {" +
      "    __registeredWrapperSet.add(beanName);" +
      "    return false;" +
      "  }" +
      "}", ctClass));

    boolean was8 = WebsphereUtil.hasEJBRuntime(cp);
    String methodBody;
    // With the EJB runtime the count hook does nothing. Otherwise it copies ivComponentMetaDatas
    // into an array one slot longer, so a length of 3 becomes 4 with a null last entry.
    if (was8) {
      methodBody = "public void jrIncrementEJBCount() {}";
    } else {
      methodBody = "public void jrIncrementEJBCount() {" +
        "  int newTotalBeanCount = ivComponentMetaDatas.length + 1;" +
        "  com.ibm.ws.runtime.metadata.ComponentMetaData[] newCMDs = new com.ibm.ws.runtime.metadata.ComponentMetaData[newTotalBeanCount];" +
        "  System.arraycopy(ivComponentMetaDatas, 0, newCMDs, 0, newTotalBeanCount - 1);" +
        "  ivComponentMetaDatas = newCMDs;" +
        "}";
    }

    ctClass.addMethod(CtNewMethod.make(methodBody, ctClass));

    // Clearing the set lets every bean name register as new again.
    ctClass.addMethod(CtNewMethod.make("public void jrOnUndeploy() {" +
      "  __registeredWrapperSet.clear();" +
      "}", ctClass));

    // Only servers without the EJB runtime get the automatic array growth in addComponentMetaData.
    if (!was8) {
      patchAddComponentMetaDataMethod(ctClass);
    }

    // The write to freeResources is replaced. The module class loader is taken from ivMDO. If
    // getRebelURLs returns null, $proceed performs the original assignment; otherwise
    // freeResources is set to false.
    CtMethod ctMethod = ctClass.getDeclaredMethod("freeResourcesAfterAllBeansInitialized");
    ctMethod.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("freeResources".equals(f.getFieldName()) && f.isWriter()) {
          f.replace(
            "ClassLoader modCl = (ClassLoader) ivMDO.getEntry(com.ibm.ws.metadata.MDOFields.CLASSLOADER);" +
              "java.net.URL[] urls = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().getRebelURLs(modCl);" +
              "if (urls == null) " +
              "  $_ = $proceed($$);" +
              "else " +
              " $_ = false;"
          );
        }
      }
    });

    ctMethod = ctClass.getDeclaredMethod("getComponentMetaDatas");
    // The loop counts entries up to the first null, and only that prefix is returned. For example,
    // [a, b, null, c] becomes [a, b]. An array with no null is returned as a copy of the same
    // length.
    ctMethod.insertAfter(
      "int length = 0;" +
        "for (; length < $_.length; length++) " +
        " if ($_[length] == null) " +
        "   break;" +
        "com.ibm.ws.runtime.metadata.ComponentMetaData[] r = new com.ibm.ws.runtime.metadata.ComponentMetaData[length];" +
        "System.arraycopy($_, 0, r, 0, length);" +
        "$_ = r;"
    );

  }

  /**
   * After each write to ivlastInitializedBeanIndex, the array grows by one when the index equals
   * its length. For example, a length of 2 with the index set to 2 becomes an array of length 3,
   * so index 2 is valid.
   */
  private void patchAddComponentMetaDataMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod ctMethod;
    ctMethod = ctClass.getDeclaredMethod("addComponentMetaData");
    ctMethod.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("ivlastInitializedBeanIndex".equals(f.getFieldName()) && f.isWriter()) {
          // Grow the metadata array once the index reaches its length.
          f.replace("{ " +
            " $_ = $proceed($$);" +
            " if (this.ivComponentMetaDatas.length == this.ivlastInitializedBeanIndex) {" +
            "   com.ibm.ws.runtime.metadata.ComponentMetaData[] arr = new com.ibm.ws.runtime.metadata.ComponentMetaData[this.ivlastInitializedBeanIndex + 1];" +
            "   System.arraycopy(this.ivComponentMetaDatas, 0, arr, 0, this.ivComponentMetaDatas.length);" +
            "   this.ivComponentMetaDatas = arr;" +
            " }" +
            "}"
          );
        }
      }
    });
  }
}
