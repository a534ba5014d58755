package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrWeldBeanDeploymentArchive on Weld SE/servlet archives: once the discovery strategy is set,
 * a WeldBeanDeploymentArchiveUtil keeps the archive's classes, beans.xml and scanned directories and
 * runs its rescans.
 */
public class WeldBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive"));
    String util = "org.jboss.weld.WeldBeanDeploymentArchiveUtil";
    ctClass.addField(CtField.make("private " + util + " _jrUtil;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setDiscoveryStrategy(org.jboss.weld.environment.deployment.JrDiscoveryStrategy strategy,"
        + "    org.jboss.weld.environment.deployment.JrBeanArchiveBuilder builder) {"
        + "  _jrUtil = new " + util + "(getId(), strategy, builder, getBeanClasses(), getBeansXml());"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsRescannable() { return _jrUtil != null; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() { _jrUtil.rescan(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean isRescanNeeded() { return _jrUtil != null && _jrUtil.getBdaClasspathManager().isRescanNeeded(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void rescanFinished() { _jrUtil.clearDirty(); _jrUtil.getBdaClasspathManager().reset(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.weld.BeansXmlMonitor jrGetBeansXmlMonitor() {"
        + "  return _jrUtil == null ? null : _jrUtil.getBeansXmlMonitor();"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setBeanDefiningAnnotationsFQCN(java.util.Set annotations) { }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges getChanges() { return _jrUtil.getChanges(this); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.jrebel.core.weld.BdaClasspathManager getBdaClasspathManager() {"
        + "  return _jrUtil == null ? null : _jrUtil.getBdaClasspathManager();"
        + "}", ctClass));
  }
}
