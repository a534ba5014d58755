/*
 * Limits repeated scans in WebSphere's update monitors. An added init flag, false on a new
 * monitor, is set by the first scanForUpdates call. Every later call then returns at once unless
 * the monitor's type is DIRECTORY. A DIRECTORY monitor scans every time, and other monitors scan
 * once.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Monitors that are not of the DIRECTORY type scan for updates only on their first call.
 */
public class DirectoryUpdateMonitorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {

    ctClass.addField(new CtField(pool.get(boolean.class.getName()), "init", ctClass));

    CtMethod m = ctClass.getDeclaredMethod("scanForUpdates");
    m.insertBefore("if (init && this.type != com.ibm.ws.kernel.filemonitor.internal.UpdateMonitor.MonitorType.DIRECTORY){" +
        " return;" +
        "}" +
        "init = true;");
  }

}
