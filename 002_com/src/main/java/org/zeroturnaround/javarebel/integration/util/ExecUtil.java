/*
 * Process-level helpers: one makes a file executable with logging, the other logs the shell's
 * open-file limit once per JVM on systems that are neither Windows nor Mac. getFileHandlersLimit
 * runs "ulimit -n" through bash and logs its stderr, exit code and stdout. It then closes every
 * stream and destroys the process. The limit is only logged, never parsed, so callers always
 * receive Integer.MAX_VALUE.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ExecUtil {

    private static final Logger log = LoggerFactory.getLogger("Exec");

    /**
     * Tries to set the flag only when the file is not yet executable. The result of setExecutable
     * is logged, not returned, so a failed attempt does not throw.
     */
    public static void setExecutable(File f) {
        boolean cexec = f.canExecute();
        log.info("Can execute on '" + f.getAbsolutePath() + "' is " + cexec);
        if (!cexec) {
            boolean r  = f.setExecutable(true);
            log.info("Can now execute " + r);
        }
    }

    /**
     * Set before the command runs, so a run that fails is not retried on a later call.
     */
    private static boolean onceDone = false;

    /**
     * Logs the output of '/bin/bash -c ulimit -n' (open file handlers limit) on systems other than
     * Windows and Mac. Always returns Integer.MAX_VALUE.
     *
     */
    public static int getFileHandlersLimit() {
        int limit = Integer.MAX_VALUE;
        // skip Windows and Mac
        if ((!EnvironmentUtil.isWindows()) && (!EnvironmentUtil.isMac())) {
            // do it once per JVM
            if (onceDone) return limit;
            // Returning before onceDone is set means a later call made with logging enabled still
            // runs the command.
            if (!log.isEnabled()) return limit;
            onceDone = true;
            try {
                DateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                String[] command = new String[] { "/bin/bash", "-c", "ulimit -n" };
                log.info("exec: " + command[0] + " " + command[1] + " " + command[2]);
                Process proc = Runtime.getRuntime().exec(command);
                InputStream error = proc.getErrorStream();
                InputStreamReader errIsr = new InputStreamReader(error);
                BufferedReader ebr = new BufferedReader(errIsr);
                String line = null;
                // Stderr is drained until it closes, then the exit code is awaited, and only then
                // is stdout read and logged.
                while ((line = ebr.readLine()) != null) {
                    log.info("Error: " + line);
                }
                int val = proc.waitFor();
                log.info("Result: " + val);
                InputStream inputStream = proc.getInputStream();
                InputStreamReader mIsr = new InputStreamReader(inputStream);
                BufferedReader mbr = new BufferedReader(mIsr);
                String ln = null;
                while ((ln = mbr.readLine()) != null) {
                    log.info("Message: " + ln);
                }

                close(error);
                close(errIsr);
                close(ebr);
                close(inputStream);
                close(mIsr);
                close(mbr);
                destroy(proc);
            } catch (Throwable e) {
                log.info("Problem with ulimit: " + e.getMessage());
            }
        }
        return limit;
    }
    /**
     * Close helpers swallow exceptions, so one failing close does not skip the remaining ones.
     */
    private static void close(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {}
    }
    private static void close(Reader in) {
        try {
            in.close();
        } catch (Exception e) {}
    }
    private static void destroy(Process p) {
        try {
            p.destroy();
        } catch (Exception e) {}

    }
}
