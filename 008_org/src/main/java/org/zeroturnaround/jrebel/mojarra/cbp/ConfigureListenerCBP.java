/*
 * Rewrites the configure listener class so the faces configuration can be parsed again at runtime.
 * process first imports packages into the class pool so the Java source snippets can use short
 * type names. It then empties the listener's own monitoring and reload methods before adding the
 * replacement path. Each call to the original parse method records its URL in a new __urls list.
 * contextInitialized passes that list and the listener to FacesConfigReloader2.create. The added
 * reinitialize method reparses every recorded URL through the untouched copy __parse and applies
 * the result with configure, which first drops managed beans whose names are being redefined.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrConfigureListener;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ConfigureListenerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Mojarra");

  /**
   * Java source text spliced into generated code, so the generated method creates its own logger
   * inside the target class instead of referring to this processor's private LOG field.
   */
  private static final String JR_LOGGER = "LoggerFactory.getInstance().productPrefix(\"Mojarra\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Javassist compiles the snippets below against these imports, which lets them write names
    // such as FacesContext, Map, ServletContext, Digester and FacesConfigBean unqualified.
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.config.beans");
    cp.importPackage("com.sun.org.apache.commons.digester");
    cp.importPackage("java.util");

    cp.importPackage("javax.servlet");
    cp.importPackage("javax.faces.context");

    cp.importPackage("org.zeroturnaround.javarebel");

    // Built-in reloading is switched off before the replacement mechanism is added, so the
    // listener does not run both.
    disableStandardReloading(ctClass);
    enableReinitialization(cp, ctClass);

  }

  /**
   * Any lookup that throws NotFoundException skips every later step in this method, while changes
   * already applied to the class stay in place; methodName only tells which name was being looked
   * up last.
   */
  private void enableReinitialization(ClassPool cp, CtClass ctClass)
          throws CannotCompileException {
    String methodName = "parse";
    try {
      CtMethod originalMethod = ctClass.getDeclaredMethod(methodName);
      // The copy is taken before the URL-recording code is inserted, so __parse stays free of it;
      // otherwise every reinitialize would append the same URLs again and the list would grow with
      // each reload.
      CtMethod copyMethod = CtNewMethod.copy(originalMethod, "__" + methodName, ctClass, null);
      ctClass.addMethod(copyMethod);

      // Save all config files.
      CtField field = CtField.make("private java.util.List __urls;", ctClass);
      // The initializer runs in every constructor, so the list exists before the first parse call
      // records into it.
      ctClass.addField(field, "__urls = new java.util.ArrayList()");
      originalMethod.insertBefore("this.__urls.add(url);");

      ctClass.addInterface(cp.get(JrConfigureListener.class.getName()));
      // Instantiate FacesConfigReloader after the context has been initialized
      methodName = "contextInitialized";
      CtMethod ctm = ctClass.getDeclaredMethod(methodName);
      // insertAfter runs only when contextInitialized returns normally; $0 is the listener itself,
      // handed over through the added JrConfigureListener interface.
      ctm.insertAfter("FacesConfigReloader2.create(sce.getServletContext(), __urls, (JrConfigureListener) $0);");

      addReinitializeMethod(ctClass, cp);

      // Remove the managed beans whose IDs will be re-used from the application
      // and session maps, so the old versions do not stay there.
      CtClass[] params = cp.get(new String[]{"com.sun.faces.config.beans.ManagedBeanBean[]"});
      CtMethod method = ctClass.getDeclaredMethod("configure", params);
      // config is the ManagedBeanBean array passed to configure. For beans named "a" and "b", both
      // keys are removed from the application and session maps before configuration, so the next
      // lookup builds new instances. Without a current FacesContext nothing is removed.
      String body = "FacesContext context = FacesContext.getCurrentInstance();"
              + "if (context != null) {"
              + "  Map applicationMap = context.getExternalContext().getApplicationMap();"
              + "  Map sessionMap = context.getExternalContext().getSessionMap();"
              + "  for (int i = 0; i < config.length; i++) {"
              + "    String beanName = config[i].getManagedBeanName();"
              + "    if (applicationMap != null) {"
              + "      applicationMap.remove(beanName);"
              + "    }"
              + "    if (sessionMap != null) {"
              + "      sessionMap.remove(beanName);"
              + "    }"
              + "  }"
              + "}";
      method.insertBefore(body);
    } catch (NotFoundException e) {
      LOG.trace("Method " + methodName + " was not found");
    }
  }

  /**
   * Builds reinitialize from two string halves wrapped around a shared body. When the
   * tlsExternalContext field exists, the halves set it to an adapter around sc and reset it to
   * null. Otherwise they open a try block that creates an InitFacesContext and close it with a
   * finally block that releases it, so the halves only compile as a pair.
   */
  private void addReinitializeMethod(CtClass ctClass, ClassPool cp)
          throws CannotCompileException {
    String setExternalContextStr = "";
    String clearExternalContextStr = "";

    boolean bootstrapperAvailable;

    // get external context
    String fieldName = "tlsExternalContext";
    try {
      ctClass.getDeclaredField(fieldName);

      setExternalContextStr = "  tlsExternalContext.set("
              + "new com.sun.faces.config.ConfigureListener.ServletContextAdapter("
              + "sc));";
      clearExternalContextStr = "  tlsExternalContext.set(null);";
    } catch (NotFoundException e) {
      LOG.log("Field '" + fieldName + "' not found");

      setExternalContextStr = "com.sun.faces.config.ConfigureListener.InitFacesContext initContext = null;"
              + "try {"
              + "   initContext = new com.sun.faces.config.ConfigureListener.InitFacesContext(sc);";
      clearExternalContextStr = "} finally {"
              + "  if (initContext != null) {"
              + "    initContext.release();"
              + "  }"
              + "}";
    }

    // Test if com.sun.faces.config.Bootstrapper class is accessible.
    // If not this is some very old version of JSF 1.2
    try {
      // cp.get throws NotFoundException when the pool cannot resolve the class, which selects the
      // echo-only fallback below.
      cp.get("com.sun.faces.config.Bootstrapper");
      bootstrapperAvailable = true;
    } catch (NotFoundException e) {
      bootstrapperAvailable = false;
    }

    // The generated body fills a fresh FacesConfigBean through the Bootstrapper and builds a
    // digester with the validation flag. It parses each saved URL through __parse, so nothing is
    // recorded again, and then applies the bean with configure. FacesException is rethrown as is
    // and any other exception is wrapped in one. The factories are verified, and the objects are
    // verified only when that feature is enabled.
    if (bootstrapperAvailable) {
      // Smart reload using Mojarra-specific API
      ctClass.addMethod(CtNewMethod.make(
              "public void reinitialize(ServletContext sc) {"
                      + setExternalContextStr
                      + "  FacesConfigBean fcb = new FacesConfigBean();"
                      + "  Bootstrapper bootstrapper = new Bootstrapper();"
                      + "  bootstrapper.populateFacesConfigBean(fcb);"
                      + "  Digester digester = digester(isFeatureEnabled(com.sun.faces.config.WebConfiguration.BooleanWebContextInitParameter.ValidateFacesConfigFiles));"
                      + "  for (Iterator iter = __urls.iterator(); iter.hasNext(); ) {"
                      + "    java.net.URL url = (java.net.URL) iter.next();"
                      + "    __parse(digester, url, fcb);" + "  }"
                      + " try {" + "      configure(sc, fcb);"
                      + "  } catch (javax.faces.FacesException e) {"
                      + "      throw e;"
                      + "  } catch (Exception e) {"
                      + "      throw new javax.faces.FacesException(e);"
                      + "  }"
                      + "  verifyFactories();"
                      + "  if (isFeatureEnabled(com.sun.faces.config.WebConfiguration.BooleanWebContextInitParameter.VerifyFacesConfigObjects)) {"
                      + "      verifyObjects(sc, fcb);" + "  }"
                      + clearExternalContextStr + "}", ctClass));
    } else {
      // Old version of JSF 1.2.
      // We can not intellectually reload changes in this case. Just echo
      // message to log and do nothing.
      ctClass.addMethod(CtNewMethod.make(
              "public void reinitialize(ServletContext sc) {"
                      + JR_LOGGER
                      + ".echo(\"Looks like a very old version of Mojarra 1.2 is used. Some changes will not be reloaded!\");"
                      + "}", ctClass));
    }
  }

  /**
   * setBody("{}") makes each method return immediately; the two methods are handled independently,
   * so a missing one only logs a trace.
   */
  private void disableStandardReloading(CtClass ctClass)
          throws CannotCompileException {
    String methodName = "initConfigMonitoring";
    try {
      ctClass.getDeclaredMethod(methodName).setBody("{}");
    } catch (NotFoundException e) {
      LOG.trace("Method " + methodName + " was not found, " +
              "looks like it is some very old version of JSF 1.2");
    }

    methodName = "reload";
    try {
      ctClass.getDeclaredMethod(methodName).setBody("{}");
    } catch (NotFoundException e) {
      LOG.trace("Method " + methodName + " was not found, " +
              "looks like it is some very old version of JSF 1.2");
    }
  }
}
