/*
 * Rewrites a bean-property utility class so that its two descriptor caches drop a class's entries
 * whenever that class is reloaded. It leaves the class untouched unless it declares both
 * descriptorsCache and mappedDescriptorsCache. Otherwise the class is made a ClassEventListener
 * and registered for reload events, either per instance or through one static instance.
 * getPropertyDescriptors is made to check for a reload before it answers. The added onClassEvent
 * then evicts the reloaded class from both caches.
 */
package org.zeroturnaround.javarebel.integration.commonsbeanutils;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PropertyUtilsBeanCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // These let the injected source strings use short names such as WeakReference and
    // ReloaderFactory.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The added onClassEvent refers to both fields, so if either is missing the method returns
    // before changing the class at all.
    try {
      ctClass.getDeclaredField("descriptorsCache");
      ctClass.getDeclaredField("mappedDescriptorsCache");
    } catch (NotFoundException ex) {
      return;
    }

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // A class whose name ends in PropertyUtilsBean registers each instance it creates; any other
    // class registers one static instance instead.
    if (ctClass.getName().endsWith("PropertyUtilsBean")) {
      CtConstructor ctors[] = ctClass.getConstructors();

      for (int i = 0; i < ctors.length; i++) {
        CtConstructor constructor = ctors[i];

        // Only constructors that call super get the code, so a constructor that delegates to
        // this(...) does not register the same instance a second time.
        if (constructor.callsSuper()) {
          constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
        }
      }
    } else {
      // The new static instance needs a no-argument constructor; registering it after the class
      // initializer means the field is already set.
      ctClass.addField(CtField.make("private static " + ctClass.getName() + " _reloader = new " + ctClass.getName() + "();", ctClass));
      ctClass.getClassInitializer().insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(_reloader));");
    }
    try {
      // A null class argument skips the reload check but still reaches the original method body.
      ctClass.getDeclaredMethod("getPropertyDescriptors", cp.get(new String[] { "java.lang.Class" })).insertBefore("if ($1 != null) {ReloaderFactory.getInstance().checkAndReload($1);}");
    } catch (NotFoundException e) {
      // the method may be missing, so it is safe to simply ignore this
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() {" + "  return ClassEventListener.PRIORITY_DEFAULT;" + "}", ctClass));

    // Only EVENT_RELOADED acts, and each cache is null-checked before the reloaded class is
    // removed from it.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" + "  if (eventType != ClassEventListener.EVENT_RELOADED) {" + "    return;" + "  }" + "" + "  if (descriptorsCache != null) descriptorsCache.remove(clazz);" + "  if (mappedDescriptorsCache != null) mappedDescriptorsCache.remove(clazz);" + ""
        + "  LoggerFactory.getLogger(\"BeanUtils\").info(\"Clearing commons beanutils cache for: \" + clazz);" + "}", ctClass));
  }
}
