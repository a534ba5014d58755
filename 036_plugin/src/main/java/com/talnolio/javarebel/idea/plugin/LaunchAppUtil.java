/*
 * Starts helper applications as separate JVM processes and drains their output. The three public
 * launchers pass a display name, a helper jar name and arguments to launch. launch finds a "bin"
 * directory beside the configured jar, checks that the helper exists, builds a "java -jar" command
 * and hands it to exec. Problems are shown in a modal message box, not thrown. exec,
 * execAndCaptureOutput and execAndWait start processes with Runtime.exec. Each attaches
 * StreamGobbler threads so the child's output pipes are read while it runs.
 */
package com.talnolio.javarebel.idea.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.JOptionPane;

public class LaunchAppUtil {

    /**
     * Launches JRebel agent settings dialog/app
     */
    public static void launchAgentSettings(String rebelJarpath) {
        launch(rebelJarpath, "agent settings", "jrebel-config.jar", "agent");
    }

    /**
     * Launches JRebel Configuration Wizard dialog/app
     */
    public static void launchConfigWizard(String rebelJarpath) {
        launch(rebelJarpath, "configuration wizard", "jrebel-config.jar", "config-idea");
    }

    /**
     * Launches JRebel Configuration Wizard dialog/app on the activation tab
     */
    public static void launchConfigWizardWithActivation(String rebelJarpath) {
        launch(rebelJarpath, "configuration wizard", "jrebel-config.jar", "config-idea", "-activation");
    }

    private static void launch(String rebelJarpath, String appName, String appFileName, String... args) {
        // A null or empty path shows a message and returns without starting anything.
        if (rebelJarpath == null || "".equals(rebelJarpath)) {
            alert("You need to set JRebel location first. This can be done in Window -> Preferences -> JRebel");
            return;
        }
        File rebelJarFile = new File(rebelJarpath);
        // this should be bin folder
        File workingDir = new File(rebelJarFile.getParent(), "bin");
        File rebelAppJarFile = new File(workingDir, appFileName);
        if (!rebelAppJarFile.exists()) {
            alert("Could not find JRebel " + appName + " from " + rebelAppJarFile.getAbsolutePath());
        } else {
            try {
                // Example: launchConfigWizardWithActivation builds ["java", "-jar",
                // "/opt/r/bin/jrebel-config.jar", "config-idea", "-activation"], which is 3 + 2 =
                // 5 entries.
                String[] appArgs = new String[3 + args.length];
                appArgs[0] = "java";
                appArgs[1] = "-jar";
                appArgs[2] = rebelAppJarFile.getAbsolutePath();
                System.arraycopy(args, 0, appArgs, 3, args.length);
                // The returned Process is not kept, so launch returns at once without waiting for
                // the helper.
                exec(appName, appArgs, workingDir);
            } catch (IOException e) {
                alert("Failed to launch " + appName + ", see log file for details");
            }
        }
    }

    private static void alert(String text) {
        // A null parent centres the dialog on screen. The call blocks until the user dismisses it.
        JOptionPane.showMessageDialog(null, text, "JRebel", JOptionPane.INFORMATION_MESSAGE);
    }

    public static Process exec(String title, String[] cmdArray, File dir) throws IOException {
        // A null environment makes the child inherit this process's environment. dir becomes its
        // working directory.
        Process process = Runtime.getRuntime().exec(cmdArray, null, dir);
        // stdout and stderr are each copied on their own thread to this JVM's System.out and
        // System.err. The method returns right after starting them.
        StreamGobbler s1 = new StreamGobbler(title, process.getInputStream(), System.out);
        StreamGobbler s2 = new StreamGobbler(title, process.getErrorStream(), System.err);
        s1.start();
        s2.start();
        return process;
    }

    public static String execAndCaptureOutput(File dir, String... cmdArray) throws IOException {
        Process process = Runtime.getRuntime().exec(cmdArray, null, dir);
        // Only stderr goes to a thread. stdout is read below on the calling thread, which blocks
        // until the child closes its output. The exit code is never checked.
        StreamGobbler s1 = new StreamGobbler("exec", process.getErrorStream(), System.err);
        s1.start();

        StringBuilder out = new StringBuilder();
        InputStreamReader isr = new InputStreamReader(process.getInputStream());
        BufferedReader br = new BufferedReader(isr);
        String s;
        while ((s = br.readLine()) != null) {
            // Each line gets "\n", including the last, so "a\r\nb" becomes "a\nb\n". No output
            // gives "".
            out.append(s).append("\n");
        }
        isr.close();
        return out.toString();
    }

    public static int execAndWait(String title, String[] cmdArray, File dir) throws InterruptedException, IOException {
        // Blocks until the process ends and returns its exit code, while the gobbler threads keep
        // draining its output.
        return exec(title, cmdArray, dir).waitFor();
    }

    /**
     * Copies a process stream line by line to a print stream on its own thread.
     */
    static class StreamGobbler implements Runnable {

        /**
         * The name of the stream.
         */
        private final String name;

        /**
         * The stream to gobble.
         */
        private final InputStream is;

        /**
         * Destination for copied lines, each prefixed with "[name] ".
         */
        private final PrintStream os;

        /**
         * The thread gobbling the stream.
         */
        private Thread thread;

        /**
         * Create the StreamGobbler which will gobble inputStream writing it to the printStream.
         *
         * @param name   the name used in the thread name
         * @param is the inputSteam to be gobbled.
         * @param os the printStream on which gobbled input is written.
         */
        public StreamGobbler(String name, InputStream is, PrintStream os) {
            this.name = name;
            this.is = is;
            this.os = os;
        }

        /**
         * Start gobbling the stream.
         */
        public void start() {
            // Example thread name: "Stream Gobbler [agent settings]".
            thread = new Thread(this, "Stream Gobbler [" + name + "]");
            thread.start();
        }

        public void run() {
            try {
                String s;
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                while ((s = br.readLine()) != null) {
                    os.println("[" + name + "] " + s);
                }
                // Reached only at end of stream.
                is.close();
            } catch (Exception ex) {
                // Any read failure is written to the destination stream with its stack trace, and
                // the thread ends.
                os.println("Problem reading stream " + name + "... :" + ex);
                ex.printStackTrace(os);
            }
        }

    }

}
