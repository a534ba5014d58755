/*
 * Makes the processed serializable-bean generator regenerate its subclass when its base class
 * reloads. Instances whose baseClass is reloadable register themselves as hierarchy reload
 * listeners. On a class event they rerun generateSerializableSubclass with a regenerating flag
 * set, which makes its loadClass calls fail. While reloadable stays true, makeClass defines the
 * result as a reloadable class.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AsmSerializableBeanGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Import packages to allow short class names
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get((classEventListenerClass == null ? classEventListenerClass = loadClassForName("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName()));
    ctClass.addField(CtField.make("private boolean reloadable = false;", ctClass));
    ctClass.addField(CtField.make("private boolean regenerating = false;", ctClass));

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // Only constructors that call super get the registration, so a constructor chaining through
      // this(...) doesn't register the same object twice. The listener is bound through
      // ClassLoaderLocalUtil together with loader.
      if (c.callsSuper()) {
        c.insertAfter(
          "{"
            + "  if (ReloaderFactory.getInstance().isReloadableClass(baseClass)) {"
            + "    reloadable = true;"
            + "    ReloaderFactory.getInstance().addHierarchyReloadListener(baseClass, "
            + (classLoaderLocalUtilClass == null ? classLoaderLocalUtilClass = loadClassForName("org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil") : classLoaderLocalUtilClass).getName()
            + ".bind(this, loader));"
            + "  }"
            + "}"
        );
      }
    }

    // Returns a priority 100 below PRIORITY_CORE, which onClassEvent passes to
    // blockReloadListeners.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      "  return ClassEventListener.PRIORITY_CORE - 100;" +
      "}", ctClass));
    // regenerating is cleared in a finally block, so a failed regeneration doesn't leave later
    // loadClass calls failing. Instances that are not reloadable do nothing beyond the
    // blockReloadListeners call.
    CtMethod m = CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
      "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
      "  if (reloadable) {" +
      "    regenerating = true;" +
      "    try {" +
      "      generateSerializableSubclass();" +
      "    }" +
      "    finally {" +
      "      regenerating = false;" +
      "    }" +
      "  }" +
      "}", ctClass);
    ctClass.addMethod(m);

    // While regenerating is set, each loadClass call inside generateSerializableSubclass throws
    // ClassNotFoundException. Otherwise the call runs unchanged.
    ctClass.getDeclaredMethod("generateSerializableSubclass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadClass".equals(m.getMethodName())) {
          m.replace("{" +
            "  if (regenerating)" +
            "    throw new ClassNotFoundException();" +
            "  $_ = $proceed($$);" +
            "}");
        }
      }
    });

    // Runs before the original body and passes makeClass's fourth argument, then its first three,
    // to defineReloadableClass. A non-null class is returned at once. A null result turns
    // reloadable off for this instance, and the original body then defines the class.
    ctClass.getDeclaredMethod("makeClass").insertBefore("{" +
      "  if (reloadable) {" +
      "    Class clazz = IntegrationFactory.getInstance().defineReloadableClass($4, $1, $2, $3);" +
      "    if (clazz == null)" +
      "      reloadable = false;" +
      "    else" +
      "       return clazz;" +
      "  }" +
      "}");

  }

    static Class classEventListenerClass;
    static Class classLoaderLocalUtilClass;

    /**
     * Uses the same lookup as the loader processor: a ClassNotFoundException is rethrown as a
     * NoClassDefFoundError with it as cause. Results are cached in the two static fields above.
     */
    static Class loadClassForName(String className) throws NoClassDefFoundError {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) { throw rethrow(t); }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
    }
}
