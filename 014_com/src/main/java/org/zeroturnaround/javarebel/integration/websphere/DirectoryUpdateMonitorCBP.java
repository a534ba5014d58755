package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Directory Monitor optimization
 * Skips every scan for updates after the first one,
 * unless the Update monitor is scanning a directory
 */
public class DirectoryUpdateMonitorCBP extends JavassistClassBytecodeProcessor {
	
	/**
	 * The added boolean field starts false, so the first scanForUpdates always runs.
	 */
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// init: true, if has done at least one scan
		ctClass.addField(new CtField(classPool.get(boolean.class.getName()), "init", ctClass));
		// After the first scan, calls return immediately unless the monitor type is DIRECTORY.
		ctClass.getDeclaredMethod("scanForUpdates").insertBefore(
				"if (init && this.type != com.ibm.ws.kernel.filemonitor.internal.UpdateMonitor.MonitorType.DIRECTORY){ return;}" +
				"init = true;");
	}
}
