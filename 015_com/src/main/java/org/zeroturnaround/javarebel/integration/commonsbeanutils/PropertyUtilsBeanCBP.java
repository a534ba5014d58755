/*
 * Makes a commons-beanutils property class drop its cached descriptors for a class when that class
 * is reloaded. process leaves the class unchanged unless both cache fields are declared. Otherwise
 * it adds ClassEventListener and registers instances, or one static instance, with the reloader
 * through a WeakReference. It also makes getPropertyDescriptors(Class) run a reload check and
 * compiles the priority and onClassEvent methods.
 */
package org.zeroturnaround.javarebel.integration.commonsbeanutils;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PropertyUtilsBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.lang.ref");
    pool.importPackage("org.zeroturnaround.javarebel");

    // Both fields must exist because the injected onClassEvent refers to them by name.
    try {
      cc.getDeclaredField("descriptorsCache");
      cc.getDeclaredField("mappedDescriptorsCache");
    } catch (NotFoundException e) {
      // cache fields are missing, nothing to clear
      return;
    }

    // handle class reload for clear cache.
    cc.addInterface(pool.get(ClassEventListener.class.getName()));

    // Here each instance registers. Only constructors that call super get the hook, so a
    // constructor that delegates through this(...) does not register the same object twice.
    if (cc.getName().endsWith("PropertyUtilsBean")) {
      CtConstructor[] css = cc.getConstructors();
      // Instead of overriding one constructor, we override all to make sure that class is registered.
      for (int i = 0; i < css.length; i++) {
        CtConstructor cs = css[i];
        if (cs.callsSuper()) {
          cs.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
        }
      }
    } else {
      // Other classes get one private static instance, and only that instance is registered, by
      // code appended to the static initializer.
      cc.addField(CtField.make("private static " + cc.getName() +" _reloader = new " + cc.getName() + "();", cc));
      cc.getClassInitializer().insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(_reloader));");
    }

    try {
      // A null argument skips the check; if this overload is missing, nothing is inserted.
      cc.getDeclaredMethod("getPropertyDescriptors", pool.get(new String[] {"java.lang.Class"})).insertBefore(
              "if ($1 != null) {" +
              "ReloaderFactory.getInstance().checkAndReload($1);" +
              "}");
    } catch (NotFoundException e) {
    	// ignore. method with this signature does not exist.
    }
    

    cc.addMethod(CtNewMethod.make(
      "public int priority() {" +
      "  return ClassEventListener.PRIORITY_DEFAULT;" +
      "}", cc));

    // Events other than EVENT_RELOADED are ignored. Each cache is null-checked, and only the entry
    // keyed by the reloaded class is removed.
    cc.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
      "  if (eventType != ClassEventListener.EVENT_RELOADED) {" +
      "    return;" +
      "  }" +
      "  if (descriptorsCache != null) descriptorsCache.remove(clazz);" +
      "  if (mappedDescriptorsCache != null) mappedDescriptorsCache.remove(clazz);" +
      "  LoggerFactory.getLogger(\"BeanUtils\").info(\"Clearing commons beanutils cache for: {}\", clazz);" +
      "}", cc));
  }
}
