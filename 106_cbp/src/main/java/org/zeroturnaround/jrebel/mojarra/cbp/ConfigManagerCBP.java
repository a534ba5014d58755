/*
 * Rewrites a Mojarra config manager class with Javassist as it loads, so that its faces
 * configuration can be reloaded. process imports the packages that the injected source strings
 * name by simple name, makes the class implement ReinitalizableConfigManager, then edits
 * initialize, destroy and getAnnotationScanURLs and adds reinitialize methods. Each edit is chosen
 * by probing for declared fields and methods, so one processor covers several class layouts.
 * patchInitializeMethod must run before addReinitializeMethod, because it adds the
 * __isFaceletsDisabled field that the copied body writes, and its inserted calls are carried into
 * that copy.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.ReinitalizableConfigManager;
import com.sun.faces.config.TagLibraryUtil;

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
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below write URL, List, DocumentInfo,
    // FacesConfigReloader or IntegrationFactory without package names; without them the injected
    // code would not compile.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ReinitalizableConfigManager.class.getName()));

    patchInitializeMethod(ctClass, cp);
    patchDestroyMethod(ctClass);
    addReinitializeMethod(cp, ctClass);
    patchGetAnnotationScanURLsMethod(ctClass);
  }

  /**
   * When the method is absent, nothing is changed and only a debug line is logged.
   */
  private void patchGetAnnotationScanURLsMethod(CtClass ctClass) throws CannotCompileException {
    String methodName = "getAnnotationScanURLs";
    try {
      // In the inserted code, $1 is the DocumentInfo array passed in and $_ is the collection
      // being returned. A document that is not metadata-complete has its source URL added once for
      // each URL prefix it matches. For example, with a URL "file:/app/classes/", the document
      // "file:/app/classes/META-INF/faces-config.xml" is added. If getRebelURLs gives null,
      // nothing is added.
      ctClass.getDeclaredMethod(methodName).insertAfter(
              "{" +
                      "  ClassLoader cl = Thread.currentThread().getContextClassLoader();" +
                      "  URL[] urls = IntegrationFactory.getInstance().getRebelURLs(cl);" +
                      "  if (urls != null) {" +
                      "    for (int i = 0; i < $1.length; i++) {" +
                      "      DocumentInfo docInfo = $1[i];" +
                      "      FacesConfigInfo configInfo = new FacesConfigInfo(docInfo);" +
                      "      if (!(configInfo.isMetadataComplete())) {" +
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
      log.debug("Method '{}' not found, apparently JSF version is either 1.2 or 2.1", methodName);
    }
  }

  /**
   * The method is looked up as "destory" first, then as "destroy". If neither exists, the second
   * lookup's NotFoundException escapes to the caller.
   */
  private void patchDestroyMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodName = "destory";
    try {
      // intentional typo as in Mojarra source
      ctClass.getDeclaredMethod(methodName).insertAfter("FacesConfigReloader.destroy((RebelServletContext) $1);");
    } catch (NotFoundException e) {
      log.debug("Method '{}' was not found, looks like it is some newer version of JSF where the typo was fixed", methodName);
      ctClass.getDeclaredMethod("destroy").insertAfter("FacesConfigReloader.destroy((RebelServletContext) $1);");
    }
  }

  private void patchInitializeMethod(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {
    CtMethod initialize = JavassistUtil.getDeclaredMethod(ctClass, "initialize");
    // A missing initialize skips every edit in this method, including the enter and exit calls.
    if (initialize == null) {
      log.info("Failed finiding initialize method");
      return;
    }
    // Importing the first parameter's type name lets later injected code name that servlet context
    // type by its simple name, ServletContext.
    cp.importPackage(initialize.getParameterTypes()[0].getName());

    // Here the release is picked by field name. Both known branches register the manager after
    // initialize returns normally. An unknown layout only logs a warning, but it still gets the
    // enter and exit calls.
    if (JavassistUtil.hasDeclaredField(ctClass, "RESOURCE_PROVIDERS")) {
      log.debug("Field RESOURCE_PROVIDERS found, JSF version is 1.2");
      initialize.insertAfter("FacesConfigReloader.create((RebelServletContext) $1, $0);");
    } else if (JavassistUtil.hasDeclaredField(ctClass, "facesConfigProviders") ||
            JavassistUtil.hasDeclaredField(ctClass, "FACES_CONFIG_RESOURCE_PROVIDERS")) {
      implementConfigProviderGetters(ctClass);

      log.debug("Found Faces config providers, JSF version is 2.0 or newer");
      // The 2.0 branch of addReinitializeMethod records isFaceletsDisabled results in this field,
      // so it must exist before that copy is compiled.
      ctClass.addField(new CtField(CtClass.booleanType, "__isFaceletsDisabled", ctClass), "__isFaceletsDisabled = false");
      initialize.insertAfter("FacesConfigReloader.create((RebelServletContext) $1, $0);");
    } else {
      log.warn("Patching Initialize method failed. Possibly, JSF version is 1.2.");
    }
    initialize.insertBefore("FacesConfigReloader.initializeEnter();");
    // Passing true inserts the call as a finally block, so initializeExit runs even when
    // initialize throws, and each initializeEnter stays paired with an exit.
    initialize.insertAfter("FacesConfigReloader.initializeExit();", true);
  }

  /**
   * Adds a getter returning the faces config providers list held by the config manager.
   */
  private void implementConfigProviderGetters(CtClass ctClass) throws CannotCompileException {
    // Both branches add the same private signature, so injected code can call
    // jrGetFacesConfigProviders whichever field the class declares.
    if (JavassistUtil.hasDeclaredField(ctClass, "facesConfigProviders")) {
      ctClass.addMethod(CtNewMethod.make("private List jrGetFacesConfigProviders() {" +
              "  return facesConfigProviders;" +
              "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("private List jrGetFacesConfigProviders() {" +
              "  return FACES_CONFIG_RESOURCE_PROVIDERS;" +
              "}", ctClass));
    }
  }

  private void addReinitializeMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (JavassistUtil.hasDeclaredField(ctClass, "CONFIG_PROCESSOR_CHAIN")) {
      log.debug("Field CONFIG_PROCESSOR_CHAIN found, JSF version is 1.2");

      // In this layout, reinitialize drops the context from initializedContexts and then calls the
      // unchanged initialize again.
      ctClass.addMethod(CtNewMethod.make(
              "public void reinitialize(RebelServletContext sc) {" +
                      "  this.initializedContexts.remove((ServletContext) sc);" +
                      "  initialize((ServletContext)sc);" +
                      "}", ctClass));
    } else if (JavassistUtil.hasDeclaredField(ctClass, "configProcessors") ||
            JavassistUtil.hasDeclaredField(ctClass, "FACES_CONFIG_PROCESSOR_CHAIN")) {
      log.debug("Field for configProcessors found, JSF version is 2.0 or newer");

      CtMethod origMethod = ctClass.getDeclaredMethod("initialize");

      // store servletContext in local variable
      origMethod.addLocalVariable("_servletContext", cp.get(RebelServletContext.class.getName()));
      // enterCreateTaglib is paired with exitCreateTaglib, which is inserted as a finally block on
      // the method's way out.
      origMethod.insertBefore("_servletContext = (RebelServletContext) $1;" + TagLibraryUtil.class.getName() + ".enterCreateTaglib(_servletContext);");

      origMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("createInstance") && m.getClassName().endsWith("InjectionProviderFactory")) {
            // The provider created during initialize is stored on the context under
            // INJECTION_PROVIDER_KEY plus "_JR", so a later reinitialize can reuse that same
            // instance.
            m.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  _servletContext.setAttribute(INJECTION_PROVIDER_KEY + \"_JR\", $_); " +
                    "}");
          }
        }
      });
      origMethod.insertAfter("" + TagLibraryUtil.class.getName() + ".exitCreateTaglib((RebelServletContext) $1);", true);

      // The copy takes initialize's current bytecode, including every insertion and replacement
      // made so far. It keeps the same parameters under the name reinitialize.
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "reinitialize", ctClass, null);
      // The copied body runs only after the context is removed from initializedContexts.
      copyMethod.insertBefore("this.initializedContexts.remove($1);");
      copyMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isFaceletsDisabled".equals(m.getMethodName())) {
            m.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  __isFaceletsDisabled = $_;" +
                    "}");
          } else if ("releaseFactories".equals(m.getMethodName())) {
            // An empty block drops the releaseFactories call from the copy, so reinitialize never
            // releases the factories.
            m.replace("{}");
          } else if ("useThreads".equals(m.getMethodName())) {
            // Forcing false makes the copied body take its non-threaded path on every
            // reinitialize.
            m.replace("{" +
                    "  $_ = false;" +
                    "}");
          } else if (m.getMethodName().equals("createInstance") && m.getClassName().endsWith("InjectionProviderFactory")) {
            // The createInstance call here is the $proceed inside the earlier replacement.
            // Swapping it for the stored attribute means reinitialize never creates a second
            // provider.
            m.replace("{" +
                    "  $_ = _servletContext.getAttribute(INJECTION_PROVIDER_KEY + \"_JR\");" +
                    "}");
          }
        }
      });
      ctClass.addMethod(copyMethod);

      // A two-parameter initialize needs an InitFacesContext. In that case the public wrapper
      // builds one and always cleans up its init maps in finally, even if reinitialize throws.
      boolean takesInitFacesContextAsSecondParameter = origMethod.getParameterTypes().length == 2;
      if (takesInitFacesContextAsSecondParameter) {
        ctClass.addMethod(CtNewMethod.make(
                "public void reinitialize(RebelServletContext servletContext) {" +
                        "  ServletContext sc = (ServletContext) servletContext;" +
                        "  InitFacesContext initContext = new InitFacesContext(sc);" +
                        "  try {" +
                        "    reinitialize(sc, initContext);" +
                        "  }" +
                        "  finally {" +
                        "    InitFacesContext.cleanupInitMaps(sc);" +
                        "  }" +
                        "}", ctClass));
      } else {
        // With one parameter, the wrapper only casts the context and calls the copied
        // reinitialize.
        ctClass.addMethod(CtNewMethod.make(
                "public void reinitialize(RebelServletContext servletContext) {" +
                        "  reinitialize((ServletContext) servletContext);" +
                        "}", ctClass));
      }
    } else {
      // If no known field is found, no reinitialize method is added, even though the interface was
      // already added in process.
      log.warn("Mojarra version detection not successful. JSF version is 1.2?");
    }
  }
}
