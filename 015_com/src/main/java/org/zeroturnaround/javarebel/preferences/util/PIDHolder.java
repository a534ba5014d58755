package org.zeroturnaround.javarebel.preferences.util;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

/**
 * Holds PID of the current JVM.
 */
public class PIDHolder {

  /**
   * Worked out once, when the class is initialised.
   */
  public static final String ID = getPid();

  /**
   * Retrieves the PID of the current JVM, using IBM's attach IPC class when present
   * and otherwise the part of RuntimeMXBean.getName() before '@'.
   * 
   * @return PID of the current JVM
   */
  private static String getPid() {
    String pid;
    Class<?> ibmIPCClass;

    try {
      ibmIPCClass = getIbmIPCClass();
      // Invoked with a null receiver, so getProcessId must be static.
      Method mpid = ibmIPCClass.getDeclaredMethod("getProcessId");
      mpid.setAccessible(true);
      pid = mpid.invoke(null).toString();
    } catch (Exception e) {
      // ClassNotFoundException is the normal path on JVMs without the IBM attach classes, so only
      // other failures are logged.
      if (!(e instanceof ClassNotFoundException)) {
        Logger log = LoggerFactory.getLogger(PIDHolder.class);
        log.error("Unexpected exception", e);
      }
      String name = ManagementFactory.getRuntimeMXBean().getName();
      int idx = name.indexOf('@');
      // The name usually reads "pid@host"; "1234@host" gives "1234". Without '@' the whole name is
      // used.
      pid = idx != -1 ? name.substring(0, idx) : name;
    }
    return pid;
  }

  private static Class<?> getIbmIPCClass() throws ClassNotFoundException {
    try {
      return Class.forName("com.ibm.tools.attach.target.IPC");
    } catch (ClassNotFoundException e) {
      // try the alternative IBM attach package
      return Class.forName("com.ibm.tools.attach.javaSE.IPC");
    }
  }

}
