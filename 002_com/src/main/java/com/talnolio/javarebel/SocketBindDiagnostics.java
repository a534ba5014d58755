/*
 * Logs the address of a failed connection. On Linux it also runs a shell pipeline built on
 * netstat, which lists listening TCP sockets together with the command line of the process that
 * owns each, and sends that output to the same SocketTest logger.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.InetAddress;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class SocketBindDiagnostics {
    static final Logger log = LoggerFactory.getLogger("SocketTest");
    
    public static final String CMD = "netstat -tlpn 2>/dev/null | sed '1d;2d;s/\\// /' | awk '{system(\"echo -n \"$1\" \"$4\"\\\" \\\" && cat /proc/\"$7\"/cmdline 2>/dev/null;echo\")}'";
    
    public static void logSocketBindException(InetAddress addr, int port) {
        log.info("Connection failed to: "+addr+":"+port);

        if (EnvironmentUtil.isLinux()) {
            try {
                log.info("exec: "+CMD);
                // Both output streams are drained on their own threads, so the child cannot stall
                // on a full pipe while waitFor blocks. Those threads are not joined, so their
                // lines may be logged after the Result line.
                Process p = Runtime.getRuntime().exec(
                    new String[] { "/bin/sh", "-c", CMD }
                );
                pipeToLog(p.getErrorStream(), "Error");
                pipeToLog(p.getInputStream(), "Message");
                int result = p.waitFor();
                log.info("Result: "+result);
                p.destroy();
            } catch (Throwable t) {
                // Any failure, including a missing shell, is only logged, and nothing reaches the
                // caller.
                log.info("Problem with exec:"+t.getMessage());
            }
        }
    }
    
    private static void pipeToLog(InputStream out, String type) {
        new Thread(new StreamPumper(out, type)).start();
    }
}
