/*
 * Instruments Weld's servlet bean deployment archive so that it can be rescanned after the
 * classpath or beans.xml changes. The patched constructor stores the bootstrap, servlet context,
 * scanner, scanned URL set and scanned directories, then records the loaded classes and the
 * beans.xml as a baseline. The added JrBeanDeploymentArchive methods use that state. The classpath
 * manager decides whether a rescan is needed, jrRescan rescans and reparses beans.xml through the
 * stored bootstrap, and getChanges compares the current beans.xml with the previous one.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.WebAppBeanDeploymentArchiveUtil;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

public class WebAppBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {

    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.cbp");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.jboss.weld.environment.servlet.deployment");
    cp.importPackage("org.jboss.weld.environment.servlet.util");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("org.zeroturnaround.javarebel.weld");

    ctClass.addField(CtField.make("private org.jboss.weld.bootstrap.api.Bootstrap _bootstrap;", ctClass));
    ctClass.addField(CtField.make("private Set _urls;", ctClass));
    ctClass.addField(CtField.make("private BdaClasspathManager _bdaclasspathMonitor= new BdaClasspathManager();", ctClass));
    ctClass.addField(CtField.make("private URLScanner _scanner;", ctClass));
    ctClass.addField(CtField.make("private File[] _files;", ctClass));
    ctClass.addField(CtField.make("private Map _loadedClassesByName = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = new " + BeansXmlMonitor.class.getName() + "();", ctClass));
    ctClass.addField(CtField.make("private ResourceLoader _resourceLoader;", ctClass));
    ctClass.addField(CtField.make("private BeansXml _previousBeansXml;", ctClass));

    CtConstructor ctBehavior;
    // The two-argument constructor is tried first; if neither signature exists, the
    // NotFoundException from the fallback propagates and processing fails.
    try {
      ctBehavior = ctClass.getDeclaredConstructor(cp.get(new String[] {"javax.servlet.ServletContext", "org.jboss.weld.bootstrap.api.Bootstrap"}));
    } catch (NotFoundException e) {
      // variant whose constructor also takes a URLScanner
      ctBehavior = ctClass.getDeclaredConstructor(cp.get(new String[] {"javax.servlet.ServletContext", "org.jboss.weld.bootstrap.api.Bootstrap", "org.jboss.weld.environment.servlet.deployment.URLScanner"}));
    }
    // $2 is the Bootstrap argument, whose parse method jrRescan calls later.
    ctBehavior.insertBefore("_bootstrap = $2;");

    ctBehavior.addLocalVariable("_servletContext", cp.get(RebelServletContext.class.getName()));
    // Javassist puts each insertBefore at the very start, so this cast runs before the _bootstrap
    // assignment. The servlet context must implement RebelServletContext, or construction fails
    // with a ClassCastException.
    ctBehavior.insertBefore("_servletContext = (RebelServletContext) $1;");
    // Only method calls inside the chosen constructor are rewritten.
    ctBehavior.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("scanResources".equals(m.getMethodName())) {
          // The call and its result are kept; the call's target becomes the scanner used by
          // jrRescan, and its third argument becomes the URL set.
          m.replace("{" +
                  "  $_ = $proceed($$);" +
                  "  _scanner = $0;" +
                  "  _urls = $3;" +
                  "}");
        }
        else if ("scanDirectories".equals(m.getMethodName())) {
          // The original first argument is replaced by paths from getRebelPaths and the other two
          // are passed through. beans.xml monitors are created only after the scan has run on the
          // URL set.
          m.replace("{" +
            "  _files = " + WebAppBeanDeploymentArchiveUtil.class.getName() + ".getRebelPaths(_servletContext, _bdaclasspathMonitor);" +
            "  _urls = $3;" +
            "    $_ = $proceed(_files, $2, $3);" +
            "  this._beansXmlMonitor.createMonitoredResources(_urls);" +
            WebAppBeanDeploymentArchiveUtil.class.getName() + ".logInfo(_urls);" +
            "}");
        }
        else if ("getRealFile".equals(m.getMethodName())) {
          // The finally block exits the resource monitor even when getRealFile throws, so enter
          // and exit stay paired.
          m.replace("MiscIntegrationFactory.getInstance().enterServletContextResourceMonitor();" +
              "try {" +
              "  $_ = $proceed($$);" +
              "}finally {" +
              "  MiscIntegrationFactory.getInstance().exitServletContextResourceMonitor();" +
              "}");
        }
      }
    });

    // Runs at the end of the constructor, when Weld's services, classes and beansXml fields are
    // set; _previousBeansXml becomes the baseline for the first getChanges.
    ctBehavior.insertAfter("{ " +
        " _resourceLoader = " + WebAppBeanDeploymentArchiveUtil.class.getName() + ".getResourceLoader(services);" +
        WebAppBeanDeploymentArchiveUtil.class.getName() + ".loadNewClasses(classes, _loadedClassesByName, _resourceLoader, beansXml);" +
        "  _previousBeansXml = beansXml;" +
        "}");

    implementJrBeanDeploymentArchive(cp, ctClass);
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public BdaClasspathManager getBdaClasspathManager() {" +
        "  return _bdaclasspathMonitor;" +
        "}", ctClass));

    // Always true, so this archive is always treated as rescannable.
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsRescannable() {" +
        "  return true;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean isRescanNeeded() {" +
        "  return _bdaclasspathMonitor.isRescanNeeded();" +
        "}", ctClass));

    // Resets the classpath manager that isRescanNeeded consults.
    ctClass.addMethod(CtNewMethod.make("public void rescanFinished() {" +
        "  _bdaclasspathMonitor.reset();" +
        "}", ctClass));

    // _scanner is set only when the constructor called scanResources, and it must implement
    // JrURLScanner; beansXml is then reparsed from the same URL set.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() {" +
        "  " + WebAppBeanDeploymentArchiveUtil.class.getName() + ".jrRescan(_files, (JrURLScanner) _scanner, classes, _urls);" +
        "  this.beansXml = _bootstrap.parse(_urls);" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public BeansXmlMonitor jrGetBeansXmlMonitor() {" +
        "  return this._beansXmlMonitor;" +
        "}", ctClass));
    
    // After computing the changes, the current beansXml becomes the new baseline, so each change
    // is reported by one call only.
    ctClass.addMethod(CtNewMethod.make("public BeanDeploymentArchiveChanges getChanges() { " +
        "  BeanDeploymentArchiveChanges changes = " + WebAppBeanDeploymentArchiveUtil.class.getName() + ".getChanges(this, _resourceLoader, _loadedClassesByName, getBeansXml(), _previousBeansXml);" +
        "  _previousBeansXml = beansXml;" +
        "  return changes;" +
        "}", ctClass));
  }
}
