/*
 * Extends the base rewrite for a bean-info class whose setMethodDescriptors takes a home
 * interface, a generated class and a suffix string. The original method is copied to
 * __setMethodDescriptors, and its body is replaced by one that records the home info and suffix
 * for the generated class, registers the instance as a reload-check listener for that class, then
 * calls the copy with the same arguments. When a registered generated class is reloaded,
 * onClassEvent replays the copy with the stored arguments and redeploys policies; any other class
 * goes to __updateInterface.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

public class ClientDrivenBeanInfoImplCBP extends BaseClientDrivenBeanInfoImplCBP {

  /**
   * Both maps are WeakHashMaps keyed by the generated Class, so an entry does not keep its class
   * reachable.
   */
  private static final String FIELD_GENERATEDCLASS_TO_BEANINFO_MAP = "__beanInfos";
  private static final String FIELD_GENERATEDCLASS_TO_SUFFIX_MAP = "__suffixes";

  static Class classClass;
  static Class stringClass;

  @Override
  @SuppressWarnings("unused")
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    super.process(classPool, loader, ctClass);
    ctClass.addField(CtField.make("private Map " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_GENERATEDCLASS_TO_SUFFIX_MAP + " = new WeakHashMap();", ctClass));
    // The three-parameter overload is selected by parameter types; if it is absent,
    // getDeclaredMethod throws and process fails.
    CtMethod origMethod = ctClass.getDeclaredMethod("setMethodDescriptors", classPool.get(new String[]{"weblogic.ejb.container.interfaces.BaseEJBHomeIntf", (classClass == null ? (classClass = classForName("java.lang.Class")) : classClass).getName(), (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()}));
    // The copy must be taken before setBody, otherwise it would hold the new body and call itself.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__setMethodDescriptors", ctClass, null);
    ctClass.addMethod(copyMethod);
    // $1 to $3 are the arguments and $$ passes all of them on; registration errors are logged, and
    // the copied original still runs afterwards.
    origMethod.setBody(
        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    if (log.isEnabled())" +
        "      log.log(\"Weblogic-EJB: ClientDrivenBeanInfoImpl: Registering EJB class '\" + $2.getName() + \"' (\" + $1 + \", \" + $3 + \")\");" +
        "    " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + ".put($2, $1);" +
        "    " + FIELD_GENERATEDCLASS_TO_SUFFIX_MAP + ".put($2, $3);" +
        "    ReloaderFactory.getInstance().addReloadCheckListener($2, $0);" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(t);" +
        "  }" +
        "  __setMethodDescriptors($$);" +
      "}"
    );
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() { return 0; }",
        ctClass
    ));
    // A suffix in the map marks a generated class registered through setMethodDescriptors;
    // eventType is not read.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  String suffix = (String) " + FIELD_GENERATEDCLASS_TO_SUFFIX_MAP + ".get(klass);" +
        "  if (suffix != null) {" +
        "    if (log.isEnabled())" +
        "      log.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
        "    try {" +
        "      Object object = " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + ".get(klass);" +
        "      weblogic.ejb.container.interfaces.BaseEJBHomeIntf info = (weblogic.ejb.container.interfaces.BaseEJBHomeIntf) object;" +
        "      __setMethodDescriptors(info, klass, suffix);" +
        "      runtimeHelper.deployAllPolicies();" +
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
