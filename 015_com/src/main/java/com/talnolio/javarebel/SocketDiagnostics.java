/*
 * On a socket bind failure, logs the address and, on Linux, runs a shell pipeline that lists
 * listening TCP sockets with each owning process's command line, logging both output streams.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.InetAddress;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class SocketDiagnostics {
  final static Logger logger = LoggerFactory.getLogger("SocketTest");

  public static void logSocketBindException(InetAddress address, int backlog) {
    logger.info("Connection failed to: " + address + ":" + backlog);
    if (EnvironmentUtil.isLinux()) {
      try {
        logger.info("exec: "+CMD);
        Process process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", CMD});
        // Both streams are drained on their own threads before waitFor, so a full pipe buffer
        // cannot block the child process.
        drainStream(process.getErrorStream(), "Error");
        drainStream(process.getInputStream(), "Message");
        int result = process.waitFor();
        logger.info("Result: " + result);
        process.destroy();
      } catch (Throwable t) {
        // Any failure to run the command is only logged, never passed on.
        logger.info("Problem with exec:"+t.getMessage());
      }
    }
  }

  public final static String CMD = "netstat -tlpn 2>/dev/null | sed '1d;2d;s/\\// /' | awk '{system(\"echo -n \"$1\" \"$4\"\\\" \\\" && cat /proc/\"$7\"/cmdline 2>/dev/null;echo\")}'";

  private static void drainStream(InputStream stream, String type) {
    new Thread(new StreamGobbler(stream, type)).start();
  }
}
