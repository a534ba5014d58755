/*
 * Makes scanForUpdates return immediately unless this monitor's type is DIRECTORY, so only
 * directory monitors go on scanning.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DirectoryUpdateMonitorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("scanForUpdates");
    // The condition spells out the enum's full name, so no package import is registered on the
    // pool.
    method.insertBefore(
      "if (this.type != com.ibm.ws.kernel.filemonitor.internal.UpdateMonitor.MonitorType.DIRECTORY) return;");
  }
}
