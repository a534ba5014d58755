/*
 * Rewrites a Glassfish bean deployment archive class with Javassist so that it can be rescanned
 * while the application runs. process adds state fields, edits every constructor to capture the
 * archive and keep it open, and redirects beans.xml parsing in populate, parseBeansXML and
 * getBeansXml to a Weld bootstrap stored on the instance. It then makes the class implement
 * JrBeanDeploymentArchive, with methods that rescan the archive and report class and beans.xml
 * changes. Order matters: the fields must exist before any injected source that names them is
 * compiled, and the redirects assume the injected helpers are present.
 */
package org.zeroturnaround.jrebel.weld2.glassfish.cbp;

import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GlassfishBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * Java source text, not a logger object; every use expands to a fresh getLogger call inside the
   * injected code.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    // Imported packages let the injected source strings use short names such as URI,
    // ReadableArchive, WeldBootstrap or GlassfishUtil; without them that source would not compile.
    cp.importPackage("java.net");
    
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.glassfish.api.deployment.archive");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.glassfish");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");

    try {
      // Adding this field first doubles as the guard, because a second run throws
      // DuplicateMemberException before any other member could be added twice.
      ctClass.addField(CtField.make("private URI _archiveUri;", ctClass));            
    } catch (DuplicateMemberException e) {
      // The class has already been patched, skip patching it again
      return;
    }    

    // Filled lazily from the deployment context by the code injected into populate and
    // getBeansXml.
    ctClass.addField(CtField.make("org.jboss.weld.bootstrap.WeldBootstrap _bootstrap;", ctClass));
    ctClass.addField(CtField.make("private BdaClasspathManager _bdaclasspathMonitor= new BdaClasspathManager();", ctClass));
    ctClass.addField(CtField.make("private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    // Replaced at the end of each constructor by its second argument, and later handed back to
    // populate by jrRescan.
    ctClass.addField(CtField.make("private Collection _ejbs = new ArrayList();", ctClass));
    // Stays null unless a constructor assigned a ReadableArchive to archive; jrIsRescannable and
    // jrRescan both depend on it.
    ctClass.addField(CtField.make("private ReadableArchive _archive = null;", ctClass));
    ctClass.addField(CtField.make("private boolean _isRescannable = true;", ctClass));
    

    // Filled from beanClasses after construction and used as the baseline of loaded classes in
    // getChanges.
    ctClass.addField(CtField.make("private Map _loadedClassesByName = new HashMap();", ctClass));
    // beans.xml seen at the last check; getChanges compares against it and then replaces it.
    ctClass.addField(CtField.make("private BeansXml _previousBeansXml;", ctClass));
    // Every constructor overload gets the same edits, so the state is captured whichever one runs.
    CtConstructor[] constructors = ctClass.getConstructors();

    // Instrument the constructors to store the archive as field, keep it open
    // and remember the loaded classes and the current beans.xml.
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          
          // Only writes to the field named archive are rewritten; reads and other fields keep
          // their bytecode.
          if (f.isWriter() && "archive".equals(f.getFieldName())) {
            // For a ReadableArchive the raw archive and its URI are kept, and archive receives
            // what wrapIfManaged returns for that archive, URI and this instance. In the null
            // branch the replacement does not write the field, so archive keeps its earlier value.
            f.replace( "{ " + 
            		   " if ($1 instanceof ReadableArchive) {" +
                       "   _archive = $1;" +
                       "   this._archiveUri = this._archive.getURI();" +
                       "   this.archive = GlassfishUtil.wrapIfManaged(_archive, _archiveUri, (JrBeanDeploymentArchive)this);" +
                       "   $_ = this.archive;" +
                       " } else if ($1 == null){ " +
                       " $_ = archive; " +
                       "}}" );                      
          }
        }

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Matches by method name alone, so every call named close in a constructor becomes a
          // no-op whatever its receiver; the archive therefore stays usable for later rescans.
          if ("close".equals(m.getMethodName())) {
            m.replace("{}");
          }
        }
        
      });
      // Runs at the end of each constructor. $2 is the constructor's second parameter, so each
      // constructor needs one that can be assigned to a Collection, or this source fails to
      // compile.
      constructors[i].insertAfter("{" +
      		" _ejbs = $2;" + 
            "  WebAppBeanDeploymentArchiveUtil.loadNewClasses(beanClasses, _loadedClassesByName);" + 
            "  _previousBeansXml = getBeansXml();" + 
      		"}");
    }

    // In populate, skip processing the jars in WEB-INF/lib on reloads,
    // the bean deployment archives exist already
    ctClass.getDeclaredMethod("populate").instrument(new ExprEditor() {
      
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Example: on a reload, while the weld-beforeRequest monitor is active,
        // exists(WEB_INF_LIB) returns false and the WEB-INF/lib scanning branch is skipped. With
        // any other argument, or with the monitor inactive, the original call runs.
        if ("exists".equals(m.getMethodName())) {
          m.replace(
              "if (org.glassfish.weld.connector.WeldUtils.WEB_INF_LIB.equals($1) " +
              " && MonitorUtil.isActive(\"weld-beforeRequest\")) {" +
              JR_LOG + ".trace(\"SKIP processing JAR's in WEB-INF/lib on reloads, the BDAs exists already\");" +
              "$_ =  false;" +
              "} else { " +
              " $_ =  $proceed($$);" +
              "}");
        }
      }
      
    });
    
    
    // Make it implement JrBeanDeploymentArchive
    implementJrBeanDeploymentArchive(cp, ctClass);

    // Patch the populate method to store the bootstrap instance
    // and to keep the original archive's URI
    patchPopulateMethod(ctClass);

    
    // Patch the parseBeansXML method to parse with the stored bootstrap
    patchParseBeansXML(ctClass);
    
    // Patch the getBeansXml method to parse with the stored bootstrap
    patchGetBeansXmlMethod(ctClass);
    
    // Fix resolving changes on the beans.xml in a bundled jar.
    patchGetBeansXMLFileURLMethod(ctClass);

    // addBeansXMLURL
    // Create monitored resources for each new beans.xml URL
    CtMethod method = ctClass.getDeclaredMethod("addBeansXMLURL");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("add".equals(m.getMethodName())) {
          m.replace("{ if (!this.beansXmlURLs.contains($1)) {" + 
          		JR_LOG +".trace(\"Creating monitored resources: {}@{}\", this.getClass().getName(), Integer.toHexString(hashCode()));" + 
                "  this._beansXmlMonitor.createMonitoredResources((URL)$1); " + 
          		"} $_ = $proceed($$); }");
        }
      }
    });
  }

  /**
   * Private method. Intercepts resources located in the packaged JAR files.
   * This way the resource locations in the packaged jar works.
   */
  private void patchGetBeansXMLFileURLMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The original body is copied first under another name so that the new body can fall back to
    // it; replacing the body before copying would leave the fallback calling itself.
    CtMethod method = ctClass.getDeclaredMethod("getBeansXMLFileURL");
    CtMethod copyMethod = CtNewMethod.copy(method, "_getBeansXMLFileURL", ctClass, null);
    ctClass.addMethod(copyMethod);
    // An URL resolved by GlassfishUtil from the two arguments wins; null means the original lookup
    // result is returned instead.
    method.setBody("{ " +
    " URL url = GlassfishUtil.resolveToUrl($1, $2); " +
    " if (url != null) { " +
    "   return url; " + 
    " }  " +
    " return _getBeansXMLFileURL($$); " + 
    "}");
  }

  private void patchPopulateMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Each populate call looks up the bootstrap only while none is stored, and it refreshes
    // _archiveUri from the kept raw archive.
    CtMethod method = ctClass.getDeclaredMethod("populate");
    
    // Look up the bootstrap if not known yet and refresh the archive URI
    method.insertBefore(
      "if (this._bootstrap == null) {" + 
      "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData(" + 
      "    org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);" + 
      "  this._bootstrap = bootstrap;" +
      "}" +
      "if (this._archive != null ) { this._archiveUri = this._archive.getURI();};"
    );

	  // Every parse call inside populate goes to the stored bootstrap; if none was found, a
	  // warning is logged and the original receiver is used.
	  method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("parse")) {
          m.replace(
            "if (this._bootstrap == null) {"+ 
            JR_LOG +".warn(\"NB! this._bootstrap == null. This is very strange.\");" +
            "  $_ = $proceed($$);" +
            "} else {" + 
            "$_ = this._bootstrap.parse($$);" +
            "}"
            );
        }
      }
	  });
  }

  private void patchParseBeansXML(CtClass ctClass) throws NotFoundException, CannotCompileException {
    String methodName = "parseBeansXML";
    CtMethod method = ctClass.getDeclaredMethod(methodName);
    // The whole body is replaced: all arguments go to getBeansXMLFileURL, which is itself
    // redirected above. The parse uses _bootstrap with no null check, so it assumes populate or
    // getBeansXml has already stored one.
    method.setBody(
        "{ " +
        " return _bootstrap.parse(getBeansXMLFileURL($$)); " +
        "}"
    );
  }
  
  private void patchGetBeansXmlMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    String methodName = "getBeansXml";
    CtMethod method = ctClass.getDeclaredMethod(methodName);
    // Needed here as well because each constructor calls getBeansXml when it finishes, which can
    // happen before populate has stored the bootstrap.
    method.insertBefore(
    "if (this._bootstrap == null) {" + 
    "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData(" + 
    "      org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);" + 
    "  this._bootstrap = bootstrap;" +
    "}"
    );
    
    // Uses the same parse redirect as populate, so both paths parse with one bootstrap.
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("parse")) {
          m.replace(
            "if (this._bootstrap == null) {"+ 
              JR_LOG +".warn(\"NB! this._bootstrap == null. This is very strange.\");" +
              "  $_ = $proceed($$);" +
            "} else {" + 
            "$_ = this._bootstrap.parse($$);" +
            "}"
            );
        }
      }
    });
    
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    // The methods added below supply the interface's methods that this class lacks.
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public BdaClasspathManager getBdaClasspathManager() {" + 
        "  return _bdaclasspathMonitor;" + 
        "}",ctClass));

    // Clears the classpath manager's state after a rescan, so isRescanNeeded reflects only later
    // changes.
    ctClass.addMethod(CtNewMethod.make("public void rescanFinished() {" + 
        "  _bdaclasspathMonitor.reset();" + 
        "}",ctClass));

    // True only when a constructor captured a ReadableArchive.
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsRescannable() {" +
    		"    return this._archive != null;" + 
    		"}",ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean isRescanNeeded() {" + 
        "  return _bdaclasspathMonitor.isRescanNeeded();" + 
        "}",ctClass));

    ctClass.addMethod(CtNewMethod.make("public " + BeansXmlMonitor.class.getName() + " jrGetBeansXmlMonitor() {" +
    		"  return this._beansXmlMonitor;" + 
    		"}",ctClass));

    // Keeps the first descriptor for each bean class and preserves order, compared with HashSet
    // equality. Example: [A1, B, A2] with A1 and A2 sharing a bean class becomes [A1, B]. The list
    // is changed in place.
    ctClass.addMethod(CtNewMethod.make("private void _removeDuplicateEjbDescriptors(Collection list) {" + 
        "  List tempList = new ArrayList(list.size());" + 
        "  Set idSet = new HashSet();" + 
        "  Iterator iter = list.iterator();" + 
        "  while (iter.hasNext()) {" + 
        "    org.jboss.weld.ejb.spi.EjbDescriptor ejbDescriptor " +
        " = iter.next();" + 
        "    if (!idSet.contains(ejbDescriptor.getBeanClass())) {" + 
        "      tempList.add(ejbDescriptor);" + 
        "      idSet.add(ejbDescriptor.getBeanClass());" + 
        "    }" + 
        "  }" + 
        "  list.clear();" + 
        "  list.addAll(tempList);" + 
        "}",ctClass));
        
    // Does nothing without a captured archive. Otherwise it repopulates with the constructor's
    // EJBs, then removes duplicates from every list, so entries found again do not appear twice.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() {" +
    		"  if (this._archive != null) {" + 
    		"    populate(_ejbs);" + 
    		"    populateEJBsForThisBDA(_ejbs);" + 
    		"    beanClasses = GlassfishUtil.removeDuplicates(beanClasses);" + 
    		"    moduleClasses = GlassfishUtil.removeDuplicates(moduleClasses);" + 
    		"    beansXmlURLs = GlassfishUtil.removeDuplicates(beansXmlURLs);" + 
    		"    _removeDuplicateEjbDescriptors(ejbDescImpls);" + 
    		"    beanDeploymentArchives = GlassfishUtil.removeDuplicateBDAs(beanDeploymentArchives);" + 
        "  }" + 
        "}",ctClass));
    
    // The diff is computed before the baseline beans.xml is replaced, so each call reports only
    // what changed since the previous call or since construction.
    ctClass.addMethod(CtNewMethod.make("public " + BeanDeploymentArchiveChanges.class.getName() + " getChanges() { " +
    		"  BeanDeploymentArchiveChanges changes = WebAppBeanDeploymentArchiveUtil.getChanges(this, beanClasses, _loadedClassesByName, _previousBeansXml);" +
    		"  _previousBeansXml = getBeansXml();" +
    		"  return changes;" + 
    		"}",ctClass));
  }
}
