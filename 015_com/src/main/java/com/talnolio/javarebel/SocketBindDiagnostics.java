/*
 * Logs the address and port of a failed connection. On Linux it then runs a shell pipeline that
 * reports listening sockets and their owner processes, and logs that pipeline's output lines and
 * exit code. The output is read by StreamPumper threads.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.InetAddress;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class SocketBindDiagnostics {

  final static Logger log = LoggerFactory.getLogger("SocketTest");

  /**
   * Runs through /bin/sh -c, so it needs netstat, sed, awk and a /proc file system. Error output
   * from netstat is discarded.
   */
  public static final String CMD = "netstat -tlpn 2>/dev/null | sed '1d;2d;s/\\// /' | awk '{system(\"echo -n \"$1\" \"$4\"\\\" \\\" && cat /proc/\"$7\"/cmdline 2>/dev/null;echo\")}'";

  public static void logSocketBindException(InetAddress ia, int port) {
    log.info("Connection failed to: " + ia + ":" + port);
    if (EnvironmentUtil.isLinux()) {
      try {
        // Lists the listening TCP sockets together with the command line of the owning process.
        log.info("exec: " + CMD);
        Process proc = Runtime.getRuntime().exec(new String[] {
            "/bin/sh", "-c",
            CMD
        });
        // Both streams are drained on separate threads before waitFor, so a full pipe buffer
        // cannot stall the process. Output lines may still be logged after the result line.
        pumpStream(proc.getErrorStream(), "Error");
        pumpStream(proc.getInputStream(), "Message");
        int res = proc.waitFor();
        log.info("Result: " + res);
        proc.destroy();
      } catch (Throwable t) {
        log.info("Problem with exec:" + t.getMessage());
      }
    }
  }

  private static void pumpStream(InputStream is, String prefix) {
    // kick them off
    new Thread(new StreamPumper(is, prefix)).start();
  }

}
