/*
 * Rewrites a property resource configurer class so that postProcessBeanFactory registers its
 * property resources with PropertyResourceConfigurerHelper once it has run. Its mergeProperties
 * calls are also routed through a cache. A volatile lastProperties field added to the class holds
 * the last stored merge result. Monitor flags keyed by the identity string of the instance decide
 * whether that cached value is reused, refreshed or bypassed.
 */
package org.zeroturnaround.javarebel.spring.beans;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PropertyResourceConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader prevCL, CtClass cc) throws Exception {
    // These imports let the injected snippets below use simple class names.
    cp.importPackage("java.util.Properties");
    cp.importPackage("org.springframework.beans.PropertyResourceConfigurerHelper");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");
    // The field starts as null, so the failed-reload branch cannot return a cached value before a
    // first merge has been stored.
    cc.addField(CtField.make("private volatile Properties lastProperties = null;", cc));
    CtMethod mPostProcessBeanFactory = cc.getDeclaredMethod("postProcessBeanFactory");
    // In the inserted code, $0 is the configurer instance and $1 is the first argument of
    // postProcessBeanFactory.
    mPostProcessBeanFactory.insertAfter("PropertyResourceConfigurerHelper.registerPropertiesResources($0, $1);");
    mPostProcessBeanFactory.instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        // Only mergeProperties calls inside postProcessBeanFactory are replaced. In the final
        // branch, a reload that is active but has not failed runs the merge without storing it.
        // lastProperties therefore keeps the value from before the reload, ready for a later
        // failed-reload fallback.
        if ("mergeProperties".equals(m.getMethodName())) {
          // Reuse the last merged properties while a failed reload is active, remember them outside of a reload
          m.replace("if (lastProperties != null && MonitorUtil.isActive(\"reload-properties-failed-\" + MiscUtil.identityToString($0))) {  $_ = lastProperties;" +
          "}else if (!MonitorUtil.isActive(\"reload-properties-\" + MiscUtil.identityToString($0))) {  lastProperties = $proceed($$);  $_ = lastProperties;" +
          "}else {  $_ = $proceed($$);}");
        }
      }
    });
  }
}
