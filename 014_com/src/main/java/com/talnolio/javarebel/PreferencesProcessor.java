/*
 * Renames the class's own factory() to factoryOrig, drops final from the factory field and adds a
 * stub factory() that returns null. A copy of factory1 named _jrFactory is added, with its
 * providers() calls yielding an empty iterator. userRoot and systemRoot then return a root from a
 * new _jrFactory() while ReloadMonitor is active, and otherwise fill the factory field from
 * factoryOrig while it is null.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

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
 * Makes java.util.prefs.Preferences use a fresh factory for userRoot and
 * systemRoot while ReloadMonitor is active, and create its own factory
 * lazily otherwise.
 */
public class PreferencesProcessor extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance();
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // The inserted snippets name Preferences, PreferencesFactory and ArrayList without packages,
    // so these imports must precede the make, copy and insertBefore calls.
    pool.importPackage("java.util.prefs");
    pool.importPackage("java.util");
    pool.importPackage("com.talnolio.javarebel.util");
    try {
      // factory() becomes a stub, the original is kept as factoryOrig()
      CtMethod old = ctClass.getDeclaredMethod("factory");
      old.setName("factoryOrig");
      CtField f = ctClass.getDeclaredField("factory");
      // Clearing final allows the code inserted into userRoot and systemRoot to assign factory.
      f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      ctClass.addMethod(CtMethod.make("private static PreferencesFactory factory() { return null; }", ctClass));
      // If factory1 or any other member looked up here is missing, NotFoundException skips the
      // remaining steps, while the changes already made stay in place.
      CtMethod _fmethod = CtNewMethod.copy(ctClass.getDeclaredMethod("factory1"), "_jrFactory", ctClass, null);
      ctClass.addMethod(_fmethod);
      ctClass.getDeclaredMethod("_jrFactory").instrument(new PreferencesProvidersEditor(this));
      {//user...
        CtMethod userRoot = ctClass.getDeclaredMethod("userRoot");
        // _jrFactory() is called again on each active call, so every root handed out during a
        // reload comes from a new factory. The null check runs under a lock on Preferences.class,
        // so concurrent callers run factoryOrig only while factory is still null.
        userRoot.insertBefore(
            "{"+
            "  if ("+ReloadMonitor.class.getName()+"#isActive()) "+
            "    return _jrFactory().userRoot();" +
            "  synchronized(Preferences.class) {"+
            "    if (factory == null)"+
            "      factory = factoryOrig();"+
            "  }"+
            "}");
      }
      {//system
        CtMethod userRoot = ctClass.getDeclaredMethod("systemRoot");
        userRoot.insertBefore(
            "{"+
            "  if ("+ReloadMonitor.class.getName()+"#isActive()) "+
            "    return _jrFactory().systemRoot();" +
            "  synchronized(Preferences.class) {"+
            "    if (factory == null)"+
            "      factory = factoryOrig();"+
            "  }"+
            "}");
      }

    } catch (NotFoundException e) {
      log.log("Unable to patch java.util.Preferences. This is expected behaviour when using Java 1.4.");
      log.error(e);
    }
  }
  
}
