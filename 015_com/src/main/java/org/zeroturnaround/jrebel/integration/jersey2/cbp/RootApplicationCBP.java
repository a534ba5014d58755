/*
 * Marks Jersey's root application class as JrRootApplication and tracks whether resources were
 * added or removed since the last check.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jaxrs.JrRootApplication;

public class RootApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    ctClass.addInterface(cp.get(JrRootApplication.class.getName()));

    ctClass.addField(CtField.make("private boolean jrResourcesChanged = false;", ctClass));

    // Reads and clears the flag in one step under the instance lock. Two addResource calls
    // followed by two checks therefore give true, then false.
    ctClass.addMethod(CtMethod.make("public synchronized boolean jrHasResourceChanges() { "
        + " boolean result = jrResourcesChanged;"
        + " jrResourcesChanged = false;"
        + " return result; "
      + "}", ctClass));

    // Uses the same lock as jrHasResourceChanges. Code added by insertAfter runs only on a normal
    // return, so a call that throws sets no flag.
    String setResourceChanged = "synchronized (this) { jrResourcesChanged = true;}";
    ctClass.getDeclaredMethod("addResource").insertAfter(setResourceChanged);
    ctClass.getDeclaredMethod("removeResource").insertAfter(setResourceChanged);
  }
}
