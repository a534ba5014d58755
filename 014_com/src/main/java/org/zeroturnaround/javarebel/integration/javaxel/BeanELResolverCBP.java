/*
 * Patches an EL bean resolver class to implement ClassEventListener. It inserts a reload check on
 * the base object's class before property lookup and adds an onClassEvent that empties the
 * property cache on reload events. Three layouts are tried in turn, matched by method signature
 * and field names; any Exception in one is swallowed and the next is tried. If none matches,
 * onClassEvent does nothing. Instances register per constructor, except in the getBeanProperty
 * layout, which registers one static instance.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanELResolverCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
    throws Exception
  {
    pool.importPackage("java.lang.ref");
    pool.importPackage("java.lang.reflect");
    pool.importPackage("org.zeroturnaround.javarebel");

    cc.addInterface(pool.get(ClassEventListener.class.getName()));

    // Added before any layout is tried, so the interface's priority exists whichever branch runs.
    CtMethod method = CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT;}", cc);

    cc.addMethod(method);

    boolean beanPropertyOK = false;
    boolean needConstructor = false;
    try
    {
      CtMethod cm = cc.getMethod("property", "(Ljavax/el/ELContext;Ljava/lang/Object;Ljava/lang/Object;)Ljavax/el/BeanELResolver$BeanProperty;");

      // $2 is the base object, so its runtime class is checked for reload before the property is
      // resolved.
      cm.insertBefore("ReloaderFactory.getInstance().checkAndReload($2.getClass());");

      // Both maps, eden and longterm, inside the cache field are reached by reflection and
      // cleared.
      CtMethod changeHandler = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  if (eventType != ClassEventListener.EVENT_RELOADED) return;  try {    Field eden = javax.el.BeanELResolver$ConcurrentCache.class.getDeclaredField(\"eden\");    eden.setAccessible(true);    ((java.util.Map) eden.get(cache)).clear();    Field longterm = javax.el.BeanELResolver$ConcurrentCache.class.getDeclaredField(\"longterm\");    longterm.setAccessible(true);    ((java.util.Map) longterm.get(cache)).clear();  } catch (Exception e) {    LoggerFactory.getInstance().error(e);  }}", cc);

      cc.addMethod(changeHandler);
      beanPropertyOK = true;
    }
    catch (Exception e) {
    }
    if (!beanPropertyOK)
    {
      try
      {
        CtMethod cm = cc.getMethod("getBeanProperty", "(Ljavax/el/ELContext;Ljava/lang/Object;Ljava/lang/Object;)Ljavax/el/BeanELResolver$BeanProperty;");

        cm.insertBefore("ReloaderFactory.getInstance().checkAndReload($2.getClass());");

        CtField sm = cc.getDeclaredField("properties");
        // When properties is a SoftConcurrentHashMap, its inner map field is cleared through
        // reflection. Any other type must offer clear() for the handler below to compile.
        if ("javax.el.BeanELResolver$SoftConcurrentHashMap".equals(sm.getType().getName()))
        {
          CtMethod changeHandler = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  if (eventType != ClassEventListener.EVENT_RELOADED) return;  try {    Field map = javax.el.BeanELResolver$SoftConcurrentHashMap.class.getDeclaredField(\"map\");    map.setAccessible(true);    ((java.util.Map) map.get(properties)).clear();  } catch (Exception e) {    LoggerFactory.getInstance().error(e);  }}", cc);

          cc.addMethod(changeHandler);
        }
        else
        {
          CtMethod changeHandler = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  if (eventType != ClassEventListener.EVENT_RELOADED) return;  try {    properties.clear();  } catch (Exception e) {    LoggerFactory.getInstance().error(e);  }}", cc);

          cc.addMethod(changeHandler);
        }
        beanPropertyOK = true;
        // Switches registration below to one static instance instead of each constructed resolver.
        needConstructor = true;
      }
      catch (Exception e) {
      }
    }
    if (!beanPropertyOK)
    {
      try
      {
        CtMethod cm = cc.getMethod("toBeanProperty", "(Ljava/lang/Object;Ljava/lang/Object;)Ljavax/el/BeanELResolver$BeanProperty;");

        // In this layout the base object is the first parameter, hence $1 rather than $2.
        cm.insertBefore("ReloaderFactory.getInstance().checkAndReload($1.getClass());");

        CtMethod changeHandler = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  if (eventType != ClassEventListener.EVENT_RELOADED) return;  try {    cache.clear();  } catch (Exception e) {    LoggerFactory.getInstance().error(e);  }}", cc);

        cc.addMethod(changeHandler);
        beanPropertyOK = true;
      }
      catch (Exception e) {
      }
    }
    if (!beanPropertyOK)
    {
      // Keeps the class valid as a ClassEventListener when no layout matched; reload events are
      // then ignored.
      CtMethod changeHandler = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {}", cc);

      cc.addMethod(changeHandler);
    }

    if (needConstructor)
    {
      // The static field holds one resolver built with the no-argument constructor, which the
      // class must therefore have.
      cc.addField(CtField.make("private static " + cc.getName() + " _instance = new " + cc.getName() + "();", cc));

      // Registers that single instance, wrapped in a WeakReference, at the end of the class
      // initializer.
      cc.getClassInitializer().insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(_instance));");
    }
    else
    {
      // Other layouts register each resolver when a constructor finishes, so every instance's
      // cache is cleared on reload.
      CtConstructor[] constructors = cc.getConstructors();
      for (int i = 0; i < constructors.length; i++)
      {
        constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }
  }
}
