/*
 * Makes the processed application class implement JrReloadableApplication. It adds a dirty flag
 * that addResource and removeResource set, and a jrCheckAndReload method that reports the flag and
 * clears it.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jaxrs.JrReloadableApplication;

public class EquinoxRootApplicationCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception{
    clazz.addInterface(cp.get(JrReloadableApplication.class.getName()));

    // Volatile so that a flag set by a resource change on one thread is visible to the thread
    // calling jrCheckAndReload.
    CtField m_dirty = CtField.make("private volatile boolean jrResourcesChanged = false;", clazz);
    clazz.addField(m_dirty);

    // The read and the clear happen under the instance lock, so two concurrent callers cannot both
    // return true for the same change.
    CtMethod m_check = CtMethod.make(
      "public synchronized boolean jrCheckAndReload() { " +
        " boolean result = jrResourcesChanged;"
      + "  jrResourcesChanged = false;"
      + "  return result;"
      + " }", clazz);
    clazz.addMethod(m_check);

    // adding or removing a resource marks the application dirty
    String markDirtyCode = "{ jrResourcesChanged = true; }";

    CtMethod m_addResource = clazz.getDeclaredMethod("addResource");
    // insertAfter here runs on normal return only, so an addResource call that throws leaves the
    // flag unchanged.
    m_addResource.insertAfter(markDirtyCode);

    CtMethod m_removeResource = clazz.getDeclaredMethod("removeResource");
    m_removeResource.insertAfter(markDirtyCode);
  }
}
