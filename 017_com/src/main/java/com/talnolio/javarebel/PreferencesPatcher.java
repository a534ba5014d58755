/*
 * Rewrites java.util.prefs.Preferences so that its factory is resolved lazily, and a provider-free
 * factory is used while the reentry guard is active. The original factory() is renamed
 * factoryOrig, and a new factory() returning null takes its name. The factory field loses final so
 * it can be set later. factory1 is copied to _jrFactory with its provider lookups emptied.
 * userRoot and systemRoot then either use _jrFactory or fill the field from factoryOrig when it is
 * first needed.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patcher for java.util.prefs.Preferences class.
 */
public class PreferencesPatcher extends JavassistClassBytecodeProcessor {
  private static final Logger logger = LoggerFactory.getInstance();

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // These imports let the injected source name PreferencesFactory, Preferences and ArrayList
    // without qualification.
    pool.importPackage("java.util.prefs");
    pool.importPackage("java.util");
    pool.importPackage("com.talnolio.javarebel.util");

    try {
      CtMethod factory = cc.getDeclaredMethod("factory");
      factory.setName("factoryOrig");

      CtField field = cc.getDeclaredField("factory");
      field.setModifiers(field.getModifiers() & ~(1 << 4)); // removed final modifier

      String factoryCode = "private static PreferencesFactory factory() { return null; }";

      CtMethod factoryFour = CtMethod.make(factoryCode, cc);
      cc.addMethod(factoryFour);

      CtMethod factoryFive = cc.getDeclaredMethod("factory1");
      // Copying keeps factory1 intact for its own callers while only the copy is edited below.
      factoryFive = CtNewMethod.copy(factoryFive, "_jrFactory", cc, null);
      cc.addMethod(factoryFive);

      CtMethod f1 = cc.getDeclaredMethod("_jrFactory");
      f1.instrument(new PreferencesProvidersEditor(this));

      CtMethod userRootM = cc.getDeclaredMethod("userRoot");
      // Inside the guard the root comes from _jrFactory and factoryOrig is skipped. Outside it,
      // the field is filled under the class lock, so concurrent first calls run factoryOrig only
      // once.
      userRootM.insertBefore("{  if (" + ReentryGuard.class.getName() + "#isActive()) " + "    return _jrFactory().userRoot();" + "  synchronized(Preferences.class) {" + "    if (factory == null)" + "      factory = factoryOrig();" + "  }" + "}");

      CtMethod systemRootM = cc.getDeclaredMethod("systemRoot");
      systemRootM.insertBefore("{  if (" + ReentryGuard.class.getName() + "#isActive()) " + "    return _jrFactory().systemRoot();" + "  synchronized(Preferences.class) {" + "    if (factory == null)" + "      factory = factoryOrig();" + "  }" + "}");
    } catch (NotFoundException e) {
      // A missing member stops the patch partway, keeping the steps already done, and the cause is
      // logged.
      logger.log("Unable to patch java.util.Preferences. This is expected behaviour when using Java 1.4.");
      logger.error(e);
    }
  }
}
