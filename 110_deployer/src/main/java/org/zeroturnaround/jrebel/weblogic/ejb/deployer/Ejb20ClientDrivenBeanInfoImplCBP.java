/*
 * Applies the base rewrite to the ejb20 bean-info class, whose setMethodDescriptors takes a home
 * interface and a generated class. The original is copied to __setMethodDescriptors and replaced
 * by a body that stores the home info per generated class, registers the instance as a
 * reload-check listener for it, then calls the copy. onClassEvent replays the copy for a reloaded
 * generated class and passes any other class to __updateInterface.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

public class Ejb20ClientDrivenBeanInfoImplCBP extends BaseClientDrivenBeanInfoImplCBP {

  /**
   * WeakHashMap keyed by the generated Class, so an entry does not keep its class reachable.
   */
  private static final String FIELD_GENERATEDCLASS_TO_BEANINFO_MAP = "__beanInfos";

  @Override
  @SuppressWarnings("unused")
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    super.process(classPool, loader, ctClass);
    ctClass.addField(CtField.make("private Map " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + " = new WeakHashMap();", ctClass));
    // Chosen by name only, so with overloads getDeclaredMethod returns whichever it finds first.
    CtMethod origMethod = ctClass.getDeclaredMethod("setMethodDescriptors");    
    // Copying before setBody keeps the original body in the copy; otherwise the copy would call
    // itself.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__setMethodDescriptors", ctClass, null);
    ctClass.addMethod(copyMethod);
    origMethod.setBody(
        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    if (log.isEnabled())" +
        "      log.log(\"Weblogic-EJB: ClientDrivenBeanInfoImpl: Registering EJB class '\" + $2.getName() + \"' (\" + $1 + \")\");" +
        "    " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + ".put($2, $1);" +
        "    ReloaderFactory.getInstance().addReloadCheckListener($2, $0);" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(t);" +
        "  }" +
        "  __setMethodDescriptors($$);" +
      "}"
    );
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // Unlike the three-argument variant, no suffix is stored and policies are not redeployed after
    // the copy is replayed.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  Object object = " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + ".get(klass);" +
        "  if (object != null) {" +
        "    if (log.isEnabled())" +
        "      log.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
        "    try {" +
        "      weblogic.ejb20.interfaces.BaseEJBHomeIntf bean = (weblogic.ejb20.interfaces.BaseEJBHomeIntf) object;" +
        "      __setMethodDescriptors(bean, klass);" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.echoPrefix(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
        "      log.errorEcho(t);" +
        "    }" +
        "  }" +
        "  else" +
        "    __updateInterface(klass);" +
        "}",
        ctClass
    ));
  }

}
