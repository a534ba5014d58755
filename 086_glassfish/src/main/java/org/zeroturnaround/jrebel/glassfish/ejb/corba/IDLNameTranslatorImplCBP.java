/*
 * Makes each name translator instance a reload listener for the classes it translates. After every
 * constructor, the reloadable hierarchies of the first constructor argument are registered, so a
 * change to any of them calls onClassEvent. onClassEvent logs and then calls buildNameTranslation
 * to rebuild the translation.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IDLNameTranslatorImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    clazz.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = clazz.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // $1 is the first constructor parameter, so every declared constructor must take one that
      // getReloadableClassHierarchies accepts. The try/catch keeps a registration failure from
      // escaping the constructor; it is only logged.
      constructors[i].insertAfter(
          "{" +
          "  try {" +
          "    Collection dependencies = ReloaderUtil.getReloadableClassHierarchies($1);" +
          "    Class[] ___classes = (Class[]) dependencies.toArray(new Class[dependencies.size()]);" +
          "    ReloaderFactory.getInstance().addClassReloadListener(___classes, this);" +
          "  }" +
          "  catch (Throwable t) {" +
          "    LoggerFactory.getLogger(\"GlassFish\").errorEcho(null, t);" +
          "  }" +
          "}"
      );
    }
    clazz.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "   return PRIORITY_CORE - 90;" +
        "}", clazz));
    // The event type and changed class are ignored; any event on a registered class triggers a
    // full rebuild.
    clazz.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-IDLNameTranslator\");" +
        "  log.info(\"Reinitializing {}\", MiscUtil.identityToString(this));" +
        "  buildNameTranslation();" +
        "}", clazz));
  }

}
