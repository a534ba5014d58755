/*
 * Adds rescanning to a JBoss bean deployment archive class through compiled Javassist snippets.
 * process adds fields for a beans.xml monitor, resource root and beans.xml file, then a _scan
 * method, then the members of JrBeanDeploymentArchive and JrJbossBeanDeploymentArchive.
 * BeanArchiveProcessorCBP sets the resource root and beans.xml file through the setters and then
 * calls __rescan. __rescan calls _scan, which collects new class names, and passes the beans.xml
 * URLs it found to the monitor.
 */
package org.zeroturnaround.jrebel.weld.jboss.cbp;

import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.jboss.weld.bootstrap.JbossJrDirScanner;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JbossBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  // Logging via JavaRebel
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // import packages
    cp.importPackage("org.zeroturnaround.javarebel");

    cp.importPackage("org.zeroturnaround.jrebel.weld.glassfish");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.io");

    // add JR specific fields
    ctClass.addField(CtField.make(
        "private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = " +
        "  new " + BeansXmlMonitor.class.getName() + "();", ctClass));
    // A null value makes _scan log and return null, so __rescan then does nothing.
    ctClass.addField(CtField.make("private org.jboss.vfs.VirtualFile _resourceRoot;", ctClass));
    // Holds whatever jrSetBeansXmlFile last received.
    ctClass.addField(CtField.make("private org.jboss.vfs.VirtualFile _beansXmlFile;", ctClass));

    // Fields are added first and _scan before __rescan, because each snippet is compiled against
    // the class as it is at that point and must resolve the fields and methods it names.
    addScanMethod(ctClass);
    implementJrBeanDeploymentArchive(cp, ctClass);
    implementJrJbossBeanDeploymentArchive(cp, ctClass);
  }

  private void addScanMethod(CtClass ctClass) throws CannotCompileException {
    // beanClasses holds class names here, not Class objects. If the scan finds a and b and a is
    // already present, only b is logged and added. The scanner is returned so the caller can read
    // the beans.xml URLs it found.
    ctClass.addMethod(CtNewMethod.make(
      "public " + JbossJrDirScanner.class.getName() + " _scan() {" +
      "  if (this._resourceRoot == null) {" + 
      JR_LOG + ".info(\"Resource root is null, nothing to rescan\");" + 
      "    return null;" + 
      "  }" +
      "  URL resourceRootUrl = this._resourceRoot.toURL();" + 
      JbossJrDirScanner.class.getName() + " jrScanner = new " +
        JbossJrDirScanner.class.getName() + "();" + 
      "  jrScanner.scan(resourceRootUrl);" + 
      "  for (Iterator iter = jrScanner.getClassNames().iterator(); iter.hasNext(); ) {" +
      "    String className = (String) iter.next();" +
      "    if (!this.beanClasses.contains(className)) {" + JR_LOG + 
            ".info(\"Found new bean class: {}\", className);" + 
            "      this.beanClasses.add(className);" +
      "    }" +
      "  }" +
      "  return jrScanner;" +
      "}", ctClass));
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    // Always reports true, since this variant keeps no classpath state to consult.
    ctClass.addMethod(CtNewMethod.make("public boolean __isRescannable() {" +
        "  return true;" +
        "}", ctClass));

    // Nothing to reset after processing.
    ctClass.addMethod(CtNewMethod.make("public void __processed() { }", ctClass));

    ctClass.addMethod(CtNewMethod.make("public " + BeansXmlMonitor.class.getName() + " __getBeansXmlMonitor() {" +
        "  return this._beansXmlMonitor;" +
        "}", ctClass));

    // A null result from _scan, meaning no resource root, leaves the monitor untouched.
    ctClass.addMethod(CtNewMethod.make("public void __rescan() {" +
        JbossJrDirScanner.class.getName() + " jrScanner = this._scan();" + 
        "if (jrScanner != null) {" + 
        "  Set beansXmlUrls = jrScanner.getBeansXmlUrls();" + 
        JR_LOG + ".trace(\"Creating monitored resources: \" + this.getClass().getName() + \"@\" + " +
               "Integer.toHexString(hashCode()));" + 
        "  this._beansXmlMonitor.createMonitoredResources(beansXmlUrls);" + 
        "}"+
        "}", ctClass));
  }

  private void implementJrJbossBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrJbossBeanDeploymentArchive.class.getName()));

    // Accepts any Object but checks it at run time: null is stored and clears the root, a
    // VirtualFile is stored, and any other type throws IllegalArgumentException before anything is
    // logged or stored.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetResourceRoot(Object resourceRoot) {" +
        "  if (resourceRoot != null && !(resourceRoot instanceof org.jboss.vfs.VirtualFile)) {" +
        "    throw new IllegalArgumentException(\"Argument of type \" + resourceRoot.getClass().getName() " +
        "        + \" is not instance of org.jboss.vfs.VirtualFile\");" + 
        "  }" + JR_LOG + ".info(\"Setting resource root: {}\", resourceRoot);" + 
        "  this._resourceRoot = (VirtualFile) resourceRoot;" +
        "}", ctClass));

    // Same contract as jrSetResourceRoot, applied to _beansXmlFile.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetBeansXmlFile(Object beansXmlFile) {" +
            "  if (beansXmlFile != null && !(beansXmlFile instanceof org.jboss.vfs.VirtualFile)) {" +
            "    throw new IllegalArgumentException(\"Argument of type \" + beansXmlFile.getClass().getName() " +
            "        + \" is not instance of org.jboss.vfs.VirtualFile\");" + 
            "  }" + JR_LOG + ".info(\"Setting beans.xml file: {}\", beansXmlFile);" + 
            "  this._beansXmlFile = (VirtualFile) beansXmlFile;" +
            "}", ctClass));
  }
}
