/*
 * Makes an EL bean resolver class clear its cached bean properties when a class is reloaded.
 * process turns the class into a ClassEventListener, then tries four patch strategies in turn,
 * each matching one layout of the resolver's cache. The first strategy that finds its lookup
 * method makes that lookup check the bean's class for reload first, and adds an onClassEvent that
 * empties the cache. If none matches, an empty onClassEvent is added. Finally the resolver is
 * registered as a reload listener, once per class or once per instance, depending on staticCache.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class BeanELResolverCBP extends JavassistClassBytecodeProcessor {

  // Set when the patched cache is static: a single listener is then registered from the class initializer
  private boolean staticCache = false;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use short names such as Field,
    // ReloaderFactory and ClassEventListener.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT;" +
    "}", ctClass));

    // The || chain short-circuits, so the strategies run in this order and stop at the first that
    // returns true. Each one returns false when its lookup method is not found, because getMethod
    // throws and the exception is caught.
    boolean isPatched =
      patchPropertyMethod(ctClass) ||
      patchPropertiesField(ctClass) ||
      patchGAEtoBeanPropertyMethod(ctClass) ||
      patchJBossEL105(ctClass);

    // The class has just gained the ClassEventListener interface, so it still needs an
    // onClassEvent when no strategy matched; patchNothing adds one that does nothing.
    if (!isPatched) {
      patchNothing(ctClass);
    }

    if (staticCache) {
      // With a static cache, one listener serves every resolver, so a single instance is created
      // and registered from the class initializer. The static field keeps that instance reachable
      // while the class is loaded.
      ctClass.addField(CtField.make("private static " + ctClass.getName() + " _instance = new " + ctClass.getName() + "();", ctClass));
      ctClass.makeClassInitializer().insertAfter("ReloaderFactory.getInstance().addClassReloadListener(" + WeakUtil.class.getName() +".weak(_instance));");
    } else {
      // Otherwise each resolver owns its cache, so every constructor registers the new object ($0)
      // after its body has run.
      for (CtConstructor constructor : ctClass.getConstructors()) {
        constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(" + WeakUtil.class.getName() +".weak($0));");
      }
    }
  }

  private void patchNothing(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {}", ctClass));
  }

  /**
   * Targets a resolver whose property(ELContext, Object, Object) keeps a cache field with eden and
   * longterm maps. $2 is the base object, whose class is checked for reload before each lookup.
   */
  private boolean patchPropertyMethod(CtClass ctClass) {
    try {
      ctClass.getMethod("property", "(Ljavax/el/ELContext;Ljava/lang/Object;Ljava/lang/Object;)Ljavax/el/BeanELResolver$BeanProperty;")
        .insertBefore("ReloaderFactory.getInstance().checkAndReload($2.getClass());");

      // Only EVENT_RELOADED is handled. Both inner maps are reached by reflection and cleared, so
      // every bean property is looked up again afterwards. Failures are logged, not thrown.
      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
            "  if (eventType != ClassEventListener.EVENT_RELOADED) return;" +
            "  try {" +
            "    Field eden = javax.el.BeanELResolver$ConcurrentCache.class.getDeclaredField(\"eden\");" +
            "    eden.setAccessible(true);" +
            "    ((java.util.Map) eden.get(cache)).clear();" +
            "    Field longterm = javax.el.BeanELResolver$ConcurrentCache.class.getDeclaredField(\"longterm\");" +
            "    longterm.setAccessible(true);" +
            "    ((java.util.Map) longterm.get(cache)).clear();" +
            "  } catch (Exception e) {" +
            "    LoggerFactory.getInstance().error(e);" +
            "  }" +
            "}", ctClass));
      return true;
    } catch(Exception e) {
      return false;
    }
  }

  /**
   * Targets a resolver with getBeanProperty and a properties field; a missing method or field
   * throws, and the strategy then returns false.
   */
  private boolean patchPropertiesField(CtClass ctClass) {
    try {
      ctClass.getMethod("getBeanProperty", "(Ljavax/el/ELContext;Ljava/lang/Object;Ljava/lang/Object;)Ljavax/el/BeanELResolver$BeanProperty;")
        .insertBefore("ReloaderFactory.getInstance().checkAndReload($2.getClass());");

      // The declared type of properties picks how to empty it. A SoftConcurrentHashMap is cleared
      // through its private map field by reflection; for any other type, clear() is called on
      // properties directly.
      if ("javax.el.BeanELResolver$SoftConcurrentHashMap".equals(ctClass.getDeclaredField("properties").getType().getName())) {
        ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
              "  if (eventType != ClassEventListener.EVENT_RELOADED) return;" +
              "  try {" +
              "    Field map = javax.el.BeanELResolver$SoftConcurrentHashMap.class.getDeclaredField(\"map\");" +
              "    map.setAccessible(true);" +
              "    ((java.util.Map) map.get(properties)).clear();" +
              "  } catch (Exception e) {" +
              "    LoggerFactory.getInstance().error(e);" +
              "  }" +
              "}", ctClass));
      } else {
        ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
              "  if (eventType != ClassEventListener.EVENT_RELOADED) return;" +
              "  try {" +
              "    properties.clear();" +
              "  } catch (Exception e) {" +
              "    LoggerFactory.getInstance().error(e);" +
              "  }" +
              "}", ctClass));
      }

      // Makes process register a single listener from the class initializer instead of one per
      // constructor.
      staticCache = true;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Targets a resolver whose toBeanProperty(Object, Object) takes the base object as $1. A reload
   * clears the whole cache field, and staticCache stays false, so each instance registers itself.
   */
  private boolean patchGAEtoBeanPropertyMethod(CtClass ctClass) {
    try {
      ctClass.getMethod("toBeanProperty", "(Ljava/lang/Object;Ljava/lang/Object;)Ljavax/el/BeanELResolver$BeanProperty;")
        .insertBefore("ReloaderFactory.getInstance().checkAndReload($1.getClass());");

      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
            "  if (eventType != ClassEventListener.EVENT_RELOADED) return;" +
            "  try {" +
            "    cache.clear();" +
            "  } catch (Exception e) {" +
            "    LoggerFactory.getInstance().error(e);" +
            "  }" +
            "}", ctClass));

      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Targets a resolver that uses BeanPropertiesCache, reached through a static getProperties().
   * onClassEvent maps only the reloaded class to null rather than clearing every entry.
   */
  private boolean patchJBossEL105(CtClass ctClass) {
    try {
      ctClass.getMethod("getBeanProperty", "(Ljavax/el/ELContext;Ljava/lang/Object;Ljava/lang/Object;)Lorg/jboss/el/cache/BeanPropertiesCache$BeanProperty;")
        .insertBefore("ReloaderFactory.getInstance().checkAndReload($2.getClass());");

      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
            "  if (eventType != ClassEventListener.EVENT_RELOADED) return;" +
            "  try {" +
            "    org.jboss.el.cache.BeanPropertiesCache.getProperties().put(clazz, null);" +
            "  } catch (Exception e) {" +
            "    LoggerFactory.getInstance().error(e);" +
            "  }" +
            "}", ctClass));

      staticCache = true;
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
