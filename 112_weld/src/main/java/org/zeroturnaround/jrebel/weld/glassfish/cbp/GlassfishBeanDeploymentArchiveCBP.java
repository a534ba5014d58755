/*
 * Rewrites a Weld bean deployment archive class in Glassfish as it loads, by compiling Javassist
 * source snippets into it. process imports packages so the snippets can use short type names, adds
 * its own fields, and hooks collectRarInfo and collectJarInfo to record whether the archive holds
 * beans. It then checks for a wUris field and stores the result in wUrisFieldExists, which the
 * later steps read to choose URI-based or URL-based code, so that check must come before them. The
 * added __rescan finds new classes and beans.xml files; populate runs it once with initialScan
 * true, and the patched getBeansXml hands the beans.xml locations to a monitor.
 */
package org.zeroturnaround.jrebel.weld.glassfish.cbp;

import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.jboss.weld.bootstrap.GlassfishJrDirScanner;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GlassfishBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  // Logging via JavaRebel
  private static final Logger log = LoggerFactory.getLogger("Weld");
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  // configuration

  private boolean wUrisFieldExists = false;

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // import packages
    cp.importPackage("org.zeroturnaround.javarebel");

    cp.importPackage("org.zeroturnaround.jrebel.weld.glassfish");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // add JR specific fields
    try {
      // The first added field doubles as a marker: a DuplicateMemberException means this class was
      // already transformed, and returning here keeps the other fields and methods from being
      // added twice.
      ctClass.addField(CtField.make("private URI _archiveUri;", ctClass));
    } catch (DuplicateMemberException e) {
      // already processed
      return;
    }
    // Filled lazily by the patched getBeansXml from the deployment context, then used to parse
    // beans.xml.
    ctClass.addField(CtField.make("org.jboss.weld.bootstrap.WeldBootstrap _bootstrap;", ctClass));
    // Snapshot of the beans.xml locations as populate left them, so each rescan merges new finds
    // onto the originals rather than onto an earlier merged set.
    ctClass.addField(CtField.make("private Set _originalWUris;", ctClass));
    ctClass.addField(CtField.make("private List _originalWUrls;", ctClass));
    // Set to true on entry to collectRarInfo, from collectJarInfo's second argument, or when
    // WEB-INF/beans.xml exists. In the wUris variant it decides whether loaded classes also go
    // into beanClasses.
    ctClass.addField(CtField.make("private boolean _beanArchive = false;", ctClass));
    ctClass.addField(CtField.make(
          "private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = " +
          "new " + BeansXmlMonitor.class.getName() + "();", ctClass));
    // Passed to the scanner only on the initial scan; __processed resets it and __isRescannable
    // asks it whether another scan is needed.
    ctClass.addField(CtField.make(
          "private " + BdaClasspathManager.class.getName() + " classpathManager = " +
          "new " + BdaClasspathManager.class.getName() + "();", ctClass));

    // collectRarInfo() - this method is called when it is Resource Adapter (RAR)
    String methodName = "collectRarInfo";
    try {
      // insertBefore sets the flag before the original body runs. If the method is absent, the
      // NotFoundException is only logged and processing goes on.
      ctClass.getDeclaredMethod(methodName).insertBefore("this._beanArchive = true;");
    } catch (NotFoundException e) {
      log.info("Method '{}' not found, looks like it is Glassfish 3.0", methodName);
    }

    // collectJarInfo(ReadableArchive, boolean) - the second argument marks a bean archive
    methodName = "collectJarInfo";
    CtClass readableArchiveClass = cp.get("org.glassfish.api.deployment.archive.ReadableArchive");
    CtClass booleanClass = cp.get(boolean.class.getName());
    try {
      // $2 is the boolean second argument, so a call such as collectJarInfo(archive, true) sets
      // _beanArchive to true before its body runs.
      ctClass.getDeclaredMethod(methodName,
            new CtClass[]{readableArchiveClass, booleanClass}).insertBefore("this._beanArchive = $2;");
    } catch (NotFoundException e) {
      log.info("Method '{}' with 2 arguments not found, looks like it is Glassfish 3.0", methodName);
    }

    // check whether Glassfish 3.1
    String fieldName = "wUris";
    try {
      // getDeclaredField throws NotFoundException when the field is absent, which leaves
      // wUrisFieldExists false.
      ctClass.getDeclaredField(fieldName);
      wUrisFieldExists = true;
      log.info("Field '{}' exists, looks like it is Glassfish 3.1", fieldName);
    } catch (NotFoundException e) {
      log.info("Field '{}' does not exist, looks like it is Glassfish 3.0", fieldName);
    }

    // implement JrBeanDeploymentArchive interface
    implementJrBeanDeploymentArchive(cp, ctClass);

    // process populate() method
    patchPopulateMethod(ctClass);

    // patch getBeansXml() method - just for Glassfish 3.1
    patchGetBeansXmlMethod(ctClass);
  }

  /**
   * Requires a declared populate method; if it is missing, the NotFoundException propagates out of
   * process.
   */
  private void patchPopulateMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("populate");

    // insert before populate() method
    String beforeCode = "this._archiveUri = this.archive.getURI();" +
        "if (this.archive.exists(\"WEB-INF/beans.xml\")) {" +
        "  this._beanArchive = true;" +
        "}";
    // Runs at the start of populate. _archiveUri must be set here because __rescan returns early
    // while it is null.
    method.insertBefore(beforeCode);

    // insert after populate() method
    String saveOriginalBeansXmlUris = wUrisFieldExists ? "this._originalWUris = this.wUris;" :
        "this._originalWUrls = this.wUrls;";
    // Runs when populate returns. The original locations are saved before __rescan(true), so the
    // saved set does not include what the scanner merges in.
    String afterCode = saveOriginalBeansXmlUris + "this.__rescan(true);";
    method.insertAfter(afterCode);
  }

  /**
   * Only the wUris variant is patched; the wUrls variant returns without touching getBeansXml.
   */
  private void patchGetBeansXmlMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    String methodName = "getBeansXml";

    // just for 3.1
    if (!wUrisFieldExists) {
      log.info("Looks like it is Glassfish 3.0, no need to patch {}", methodName);
      return;
    }

    CtMethod method = ctClass.getDeclaredMethod(methodName);

    String beforeCode = "if (this._bootstrap == null) {" +
        "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData(" +
        "      org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);" +
        "  this._bootstrap = bootstrap;" +
        "}";
    // The bootstrap is looked up once, on the first call, and kept in _bootstrap after that.
    method.insertBefore(beforeCode);

    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named parse inside getBeansXml is replaced. While _bootstrap is null it logs
        // a warning and runs the original call with its original arguments ($proceed($$));
        // otherwise it parses through the bootstrap.
        if (m.getMethodName().equals("parse")) {
          String replacement = "if (this._bootstrap == null) {" +  
              "LoggerFactory.getLogger(\"Weld\").warn(\"NB! this._bootstrap == null. This is very strange.\");" +
              "  $_ = $proceed($$);" +
              "} else {" +
            "$_ = this._bootstrap.parse($$);" +
              "}";
          m.replace(replacement);
        }
      }
    };
    method.instrument(editor);

    // Runs when getBeansXml returns: each URI in wUris is turned into a URL, malformed ones are
    // logged and skipped, and the resulting set is registered with _beansXmlMonitor.
    String afterCode = "{" +
        "  Set urls = new HashSet();" +
        "  for (Iterator iter = wUris.iterator(); iter.hasNext(); ) {" +
        "    URI uri = (URI) iter.next();" +
        "    try {" +
        "      urls.add(uri.toURL());" +
        "    } catch (MalformedURLException e) {" + 
        "LoggerFactory.getLogger(\"Weld\").error(\"Error parsing beans.xml URL: \" + e.getMessage());" + 
        "    }" +
        "  }" +
        "LoggerFactory.getLogger(\"Weld\").trace(\"Creating monitored resources: {}@{}\", " +
            "this.getClass().getName(), Integer.toHexString(hashCode()));" +
        "  this._beansXmlMonitor.createMonitoredResources(urls);" +
        "}";
    method.insertAfter(afterCode);
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // __processed, __isRescannable and __getBeansXmlMonitor only delegate to classpathManager and
    // _beansXmlMonitor; __rescan is built below from the variant-specific pieces.
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    // implement __processed() method
    ctClass.addMethod(CtNewMethod.make("public void __processed() {" +
      "    this.classpathManager.reset();" +
      "}", ctClass));

    // implement __isRescannable() method
    ctClass.addMethod(CtNewMethod.make("public boolean __isRescannable() {" +
      "  return this.classpathManager.isRescanNeeded();" +
      "}", ctClass));

    // implement __getBeansXmlMonitor() method
    ctClass.addMethod(CtNewMethod.make("public " + BeansXmlMonitor.class.getName() + " __getBeansXmlMonitor() {" +
      "  return this._beansXmlMonitor;" +
      "}", ctClass));

    // The added __rescan(initialScan) returns at once when _archiveUri is null. Otherwise it scans
    // with classpathManager only when initialScan is true (as from populate), and with null when
    // called through __rescan(). scanWebInfLib is written into the source as the literal true or
    // false.
    boolean scanWebInfLib = false;
    String setBeansXmlUris;
    String setBeanClases;
    if (wUrisFieldExists) {
      // The wUris variant merges the scanner's beans.xml URIs with _originalWUris.
      setBeansXmlUris = "this.wUris = scanner.getMergedBansXmlUris(this._originalWUris);";
      // Each class is added to beanClasses only when _beanArchive is set, and to moduleClasses in
      // either case; contains checks skip classes already present. A class that fails to load is
      // logged and the loop continues.
      setBeanClases =
          "  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {" + 
          "    String className = (String) iter.next();" +
          "    try {" +
          "      Class clazz = getClassLoader().loadClass(className);" +
          "if (this._beanArchive && !this.beanClasses.contains(clazz)) { " +
            "LoggerFactory.getLogger(\"Weld\").info(\"Found new bean class: {}\", className);" + 
          "        this.beanClasses.add(clazz);" +
          "      }" +
          "if (!this.moduleClasses.contains(clazz)) { " +
          "LoggerFactory.getLogger(\"Weld\").info(\"Found new module class: {}\", className);" +
          "        this.moduleClasses.add(clazz);" +
          "      }" +
          "    } catch (Throwable t) {" +
          "LoggerFactory.getLogger(\"Weld\").error(\"Could not load clas \" + className + \" because of \" +" + 
          "          t.getClass().getName() + \": \" + t.getMessage());" +
          "    }" +
          "  }";
    } else {
      // The wUrls variant merges the scanner's beans.xml URLs with _originalWUrls instead.
      setBeansXmlUris = "this.wUrls = scanner.getMergedBansXmlUrls(this._originalWUrls);";
      // Here every newly found class goes into wClasses, with the same skip-if-present and
      // log-on-failure handling.
      setBeanClases = "  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {" +
          "    String className = (String) iter.next();" +
          "    try {" +
          "      Class clazz = getClassLoader().loadClass(className);" +
          "      if (!this.wClasses.contains(clazz)) {" +
          "LoggerFactory.getLogger(\"Weld\").info(\"Found new bean class: {}\", className);" +
                "        this.wClasses.add(clazz);" +
                "      }" +
                "    } catch (Throwable t) {" +
                "LoggerFactory.getLogger(\"Weld\").error(\"Could not load clas \" + className + \" because of \" +" + 
                "          t.getClass().getName() + \": \" + t.getMessage());" +
                "    }" +
                "  }";
      // Only this variant asks the scanner to scan WEB-INF/lib as well.
      scanWebInfLib = true;
    }
    // implement __rescan() method
    ctClass.addMethod(CtNewMethod.make(
      "public void __rescan(boolean initialScan) {" + 
      "  if (this._archiveUri == null) {" + 
      "LoggerFactory.getLogger(\"Weld\").info(\"No archive URI available, canot rescan for new bean classes\");" + 
      "    return;" + 
      "  }" +
      GlassfishJrDirScanner.class.getName() + " scanner = null;" +
      "  if (initialScan) {" + 
      "    scanner = new " + GlassfishJrDirScanner.class.getName() + "(_archiveUri, this.classpathManager);" + 
      "  } else {" + 
      "    scanner = new " + GlassfishJrDirScanner.class.getName() + "(_archiveUri, null);" + 
      "  }" +
      "  scanner.scan(" + scanWebInfLib + ");" +
      setBeansXmlUris + 
      setBeanClases +
      "}"
      , ctClass));

    // implement default __rescan() method
    ctClass.addMethod(CtNewMethod.make(
      "public void __rescan() {" + 
      "  __rescan(false);" + 
      "}"
    , ctClass));
  }
}
