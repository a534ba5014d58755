/*
 * Rewrites Mojarra's configuration manager so that its setup can run again for a servlet context,
 * and so that a FacesConfigReloader is created after initialize and destroyed after teardown with
 * the resources the manager reads. Versions are told apart by probing for fields and method names;
 * each probe tolerates its variant being absent, except the destroy fallback, whose lookup must
 * succeed. Order matters: initialize is patched before it is copied into reinitialize, so the copy
 * carries those additions. In the copy, the isFaceletsDisabled result is written to
 * __isFaceletsDisabled before the copied ending reads it; a plain initialize reads whatever the
 * flag holds, which is false until reinitialize has run.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.ReinitalizableConfigManager;
import com.sun.faces.config.TagLibraryUtil;
import com.sun.faces.spi.InjectionProvider;

import javax.servlet.ServletContext;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * ConfigManager class in {@link com.sun.faces.config} package
 * implements the logic of Faces application config parsing. 
 * 
 * This class appends several methods and attributes into ConfigManager class
 * 
 * The listed methods are different between JSF versions.
 * Some of them are: initialize, destroy etc...
 */
public class ConfigManagerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Prepare import list
    cp.importPackage("javax.servlet");
    // Gives the injected snippets short names for collections, URL, servlet and config types;
    // these imports must precede every compile below.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Add new interfaces to be implemented
    ctClass.addInterface(cp.get(ReinitalizableConfigManager.class.getName()));

    // Must run before addReinitializeMethod, because the 2.0 branch there copies initialize
    // together with what is appended here.
    patchInitializeMethod(ctClass);
    patchDestroyMethod(ctClass);
    // add reinitialize(...) method
    addReinitializeMethod(cp, ctClass);

    patchGetAnnotationScanURLsMethod(ctClass);
  }
  
  /**
   * Adds the URLs of non metadata-complete JSF configuration files located
   * under JRebel's URLs to the URLs scanned for annotations.
   */
  private void patchGetAnnotationScanURLsMethod(CtClass ctClass) throws CannotCompileException {
    String methodName = "getAnnotationScanURLs";
    try { // JSF 2.0
      CtMethod m = ctClass.getDeclaredMethod(methodName);
      // Runs after the original body, so $_ is the collection it built and $1 the document array.
      // Example: with a rebel URL file:/w/classes/ and a config at
      // file:/w/classes/META-INF/faces-config.xml that is not metadata-complete, that source URL
      // is added once for each rebel URL it starts with.
      m.insertAfter(
        "{" +
        "  ClassLoader cl = Thread.currentThread().getContextClassLoader();" +
        "  URL[] urls = IntegrationFactory.getInstance().getRebelURLs(cl);" +
        "  if (urls != null) {" +
        "    for (int i = 0; i < $1.length; i++) {" +
        "      DocumentInfo docInfo = $1[i];" +
        "      FacesConfigInfo configInfo = new FacesConfigInfo(docInfo);" +
        "      if (!configInfo.isMetadataComplete()) {" +
        "        String doc = docInfo.getSourceURL().toString();" +
        "        for (int j = 0; j < urls.length; j++) {" +
        "          if (doc.startsWith(urls[j].toString())) {" +
        "            $_.add(docInfo.getSourceURL());" +
        "          }" +
        "        }" +
        "      }" +
        "    }" +
        "  }" +
        "}");
    } catch (NotFoundException e) {
      // JSF 1.2 and 2.1
      LOG.trace("Method '" + methodName + "' not found, apparently JSF version is either 1.2 or 2.1");
    }
  }
  

  private void patchDestroyMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // This spelling is tried first; the catch falls back to destroy, whose lookup is not caught,
    // so a class with neither name fails the whole process call.
    String methodName = "destory";
    try {
      CtMethod m = ctClass.getDeclaredMethod(methodName);
      m.insertAfter("FacesConfigReloader.destroy(sc);");
    } catch (NotFoundException e) {
      // newer versions have the method name spelled correctly
      LOG.trace("Method '" + methodName + "' was not found, looks like it is some newer version" +
        " of JSF where the typo was fixed");
      CtMethod m = ctClass.getDeclaredMethod("destroy");
      m.insertAfter("FacesConfigReloader.destroy(sc);");
    }
  }

  private void patchInitializeMethod(CtClass ctClass) throws CannotCompileException {
    String fieldName = "RESOURCE_PROVIDERS";
    try { // JSF 1.2
      ctClass.getDeclaredField(fieldName);
      LOG.trace("Field '" + fieldName + "' found, JSF version is 1.2");

      // The provider interface lives in configprovider for this layout and in com.sun.faces.spi
      // for the 2.0 layout below.
      addGetUrlsMethod(ctClass, "com.sun.faces.config.configprovider");

      // append a call to FacesConfigReloader.create(...), so
      // when Mojarra initializes its config manager, FacesConfigReloader
      // is created with the same configuration resources.
      ctClass.getDeclaredMethod("initialize").insertAfter(
        "FacesConfigReloader.create(sc, __getUrls(sc, RESOURCE_PROVIDERS));");

    } catch (NotFoundException e) {
      // JSF 2.0 version
      LOG.trace("Field '" + fieldName + "' not found, apparently JSF version is 2.0 or newer");
    }

    fieldName = "FACES_CONFIG_RESOURCE_PROVIDERS";
    try { // JSF 2.0
      ctClass.getDeclaredField(fieldName);
      LOG.trace("Field '" + fieldName + "' found, JSF version is 2.0 or newer");

      addGetUrlsMethod(ctClass, "com.sun.faces.spi");

      // Starts false, so after a plain initialize the taglib resources are included.
      ctClass.addField(
        new CtField(CtClass.booleanType, "__isFaceletsDisabled", ctClass),
        "__isFaceletsDisabled = false");

      // Example: with two faces-config resources and one taglib resource, the reloader gets three
      // URLs, or two when the flag is true.
      ctClass.getDeclaredMethod("initialize").insertAfter(
        "List urls = __getUrls(sc, FACES_CONFIG_RESOURCE_PROVIDERS);" +
        "if (!__isFaceletsDisabled) {" +
        "  urls.addAll(__getUrls(sc, FACELET_TAGLIBRARY_RESOURCE_PROVIDERS));" +
        "}" +
        "FacesConfigReloader.create(sc, urls);");

    } catch (NotFoundException e) {
      // JSF 1.2 version
      LOG.trace("Field '" + fieldName + "' not found, apparently JSF version is 1.2");
    }
  }

  private void addReinitializeMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // 1.2 variant: sc is removed from initializedContexts before initialize is called again, so
    // the context is no longer recorded as initialized when it runs.
    String fieldName = "CONFIG_PROCESSOR_CHAIN";
    try { // JSF 1.2
      ctClass.getDeclaredField(fieldName);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Field '" + fieldName + "' found, JSF version is 1.2");
      }

      // OK, so we are dealing with JSF1.2 here
      ctClass.addMethod(
        CtNewMethod.make(
            "public void reinitialize(ServletContext sc) {" +
            "  this.initializedContexts.remove(sc);" +
            "  initialize(sc);}", ctClass));
    } catch (NotFoundException e) {
      // JSF 2.0 version
      LOG.trace("Field '" + fieldName + "' not found, apparently JSF version is 2.0 or newer");
    }

    fieldName = "FACES_CONFIG_PROCESSOR_CHAIN";
    try { // JSF 2.0
      ctClass.getDeclaredField(fieldName);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Field '" + fieldName + "' found, JSF version is 2.0 or newer");
      }

      // Static, so a provider captured by any initialize is shared by every later reinitialize.
      ctClass.addField(
        CtField.make("private static "+InjectionProvider.class.getName()+" _injectionProvider;", ctClass));

      CtClass p1 = cp.get(ServletContext.class.getName());
      CtMethod origMethod = ctClass.getDeclaredMethod("initialize", new CtClass[] {p1});
      
      // Paired with the finally-mode insertAfter below, so exitCreateTaglib runs even when the
      // body throws; the copy inherits both calls.
      origMethod.insertBefore(TagLibraryUtil.class.getName()+".enterCreateTaglib($1);");
      origMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // The match is on method name plus a declaring class name ending in
          // InjectionProviderFactory; the result is stored and still returned as before.
          if (m.getMethodName().equals("createInstance") && m.getClassName().endsWith("InjectionProviderFactory")) {
            m.replace("{" +
              "  this._injectionProvider = $proceed($$);" + 
              "  $_ = this._injectionProvider;" +
              "}");
          } 
        }
      });
      origMethod.insertAfter(
        "{ " +
          TagLibraryUtil.class.getName()+".exitCreateTaglib($1);" +
        "}", true);

      // Copied after every edit to initialize; the instrumentation below then overrides parts of
      // the copy only.
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "reinitialize", ctClass, null);

      // fix the first line simply - add remove operations to the beginning
      copyMethod.insertBefore("this.initializedContexts.remove(sc);");

      copyMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isFaceletsDisabled".equals(m.getMethodName())) {
            // Keeps the original result and records it for the copied ending, so the taglib URLs
            // follow the current setting.
            m.replace("{" +
              "  $_ = $proceed($$);" + 
              "  __isFaceletsDisabled = $_;" +
              "}");
            return;
          }

          if ("releaseFactories".equals(m.getMethodName())) {
            // The call is dropped, so a reinitialize leaves the existing factories in place.
            m.replace("{}");
            return;
          }

          if ("useThreads".equals(m.getMethodName())) {
            // Forces the non-threaded path wherever the copy asks for it.
            m.replace("{" +
                      "  $_ = false;" + 
                      "}");
            return;
          }

          if (m.getMethodName().equals("createInstance") && m.getClassName().endsWith("InjectionProviderFactory")) {
            // Reuses the provider stored by initialize instead of creating another; the field is
            // null if initialize never ran.
            m.replace("{" +
              "  $_ = this._injectionProvider;" + 
              "}");
            return;
          }
        }
      });

      ctClass.addMethod(copyMethod);
    } catch (NotFoundException e) {
      // JSF 1.2 version
      LOG.trace("Field '" + fieldName + "' not found, apparently JSF version is 1.2");
    }
  }

  private void addGetUrlsMethod(CtClass ctClass, String confProviderPackage) throws CannotCompileException {
    // Spliced in fully qualified because the interface's package differs per version, so no import
    // covers it.
    String confProvider = confProviderPackage + ".ConfigurationResourceProvider";
    
    // Concatenates getResources(sc) of each provider in list order; an empty provider list yields
    // an empty list.
    ctClass.addMethod(CtNewMethod.make(
        "public List __getUrls(ServletContext sc, List confProviders) {" +
        "  List urls = new ArrayList();" +
        "  for (Iterator i = confProviders.iterator(); i.hasNext(); ) {" +
        "    " + confProvider + " p = (" + confProvider + ")i.next();" +
        "    urls.addAll(p.getResources(sc));" +
        "  }" +
        "  return urls;" +
        "}", ctClass));
  }
}
