/*
 * Makes the processed application implement JrReloadableApplication by adding a dirty flag plus a
 * jrCheckAndReload method that reads and clears it. addResource and removeResource set the flag
 * after they run, so a poller sees true once after any number of changes and then false until the
 * next one.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jaxrs.JrReloadableApplication;

public class EquinoxRootApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(classPool.get(JrReloadableApplication.class.getName()));

    CtField volatileResourcesChanged = CtField.make("private volatile boolean jrResourcesChanged = false;", ctClass);
    ctClass.addField(volatileResourcesChanged);
    // Read-then-clear: the value to return is taken first and the flag is reset before returning.
    // For example, two addResource calls followed by two polls give true, then false.
    CtMethod checkAndReloadMethod = CtMethod.make("public synchronized boolean jrCheckAndReload() {" +
      "  boolean result = jrResourcesChanged;" +
      "  jrResourcesChanged = false;" +
      "  return result; }", ctClass);
    ctClass.addMethod(checkAndReloadMethod);

    String onReloadTemplate = "{ jrResourcesChanged = true; }";
    // insertAfter without the finally option runs only on normal return, so a resource method that
    // throws does not mark the application changed.
    ctClass.getDeclaredMethod("addResource").insertAfter(onReloadTemplate);
    ctClass.getDeclaredMethod("removeResource").insertAfter(onReloadTemplate);
  }
}
