/*
 * Starts external Java processes for JRebel and either echoes their output to the console or
 * collects it as text. launchJRebel reads the jar path from the settings and hands a java -jar
 * command to execAndCaptureOutput. exec and execAndWait start a process and let two StreamGobbler
 * threads copy its output and error streams to System.out and System.err, each line prefixed by a
 * title.
 */
package com.talnolio.javarebel.idea.plugin;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.JOptionPane;

public class LaunchAppUtil {

  public static String launchJRebel(String... args) {
    try {
      File jrebel = new File(JRebelSettingsComponent.getInstance().getRebelPath());

      // All args are joined with single spaces into one command element, so "a","b" reaches the
      // jar as the single argument "a b".
      final StringBuilder strb = new StringBuilder();
      String separator = "";
      for (String part : args) {
        strb.append(separator);
        strb.append(part);
        separator = " ";
      }
      final String[] cmdArray = new String[] { "java", "-jar", jrebel.getAbsolutePath(), strb.toString() };
      // The folder holding the jar becomes the process's working directory.
      return LaunchAppUtil.execAndCaptureOutput(jrebel.getParentFile(), cmdArray);

    } catch (Exception e) {
      alert("Failed to launch JRebel. " + e.getClass().getSimpleName());
      RebelLog.error(e);
    }
    return null;
  }

  /**
   * Expects appFileName inside a bin directory under the folder that holds the JRebel jar; an
   * empty path or a missing file only shows a dialog. The command is java -jar, then the app jar
   * path, then args in order, so two args give a five-element array. The process is started
   * through exec and not waited for.
   */
  private static void launch(String rebelJarpath, String appName, String appFileName, String... args) {

    if (rebelJarpath == null || "".equals(rebelJarpath)) {
      alert("You need to set JRebel location first. This can be done in Window -> Preferences -> JRebel");
      return;
    }

    File rebelJarFile = new File(rebelJarpath);
    File workingDir = new File(rebelJarFile.getParent(), "bin");

    File rebelAppJarFile = new File(workingDir, appFileName);

    if (!rebelAppJarFile.exists()) {
      alert("Could not find JRebel " + appName + " from " + rebelAppJarFile.getAbsolutePath());
      return;
    }

    try {
      String[] appArgs = new String[ 3 + args.length ];
      appArgs[0] = "java";
      appArgs[1] = "-jar";
      appArgs[2] = rebelAppJarFile.getAbsolutePath();
      System.arraycopy(args, 0, appArgs, 3, args.length);
      exec(appName, appArgs, workingDir);
    } catch (IOException e) {
      alert("Failed to launch " + appName + ", see log file for details");
    }
  }

  private static void alert(final String text) {
      JOptionPane.showMessageDialog(null, text, "JRebel", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Returns at once without waiting for the process; both streams are drained on their own threads
   * so the child does not block when a pipe buffer fills.
   */
  public static Process exec(String title, String[] cmdArray, File dir) throws IOException {
    Process process = Runtime.getRuntime().exec(cmdArray, null, dir);
    StreamGobbler s1 = new StreamGobbler(title, process.getInputStream(), System.out);
    StreamGobbler s2 = new StreamGobbler(title, process.getErrorStream(), System.err);
    s1.start();
    s2.start();
    return process;
  }

  /**
   * Only stderr gets a gobbler thread. Stdout is read here line by line until the process closes
   * it, with each line ending in \n. The exit code is never waited for.
   */
  public static String execAndCaptureOutput(File dir, String... cmdArray) throws IOException {
    Process process = Runtime.getRuntime().exec(cmdArray, null, dir);
    StreamGobbler s1 = new StreamGobbler("exec", process.getErrorStream(), System.err);
    s1.start();

    StringBuilder out = new StringBuilder();
    InputStreamReader isr = new InputStreamReader(process.getInputStream());
    BufferedReader br = new BufferedReader(isr);
    String s;
    while (true) {
      if ((s = br.readLine()) == null) {
        break;
      }
      out.append(s).append("\n");
    }
    isr.close();
    return out.toString();
  }

  /**
   * Blocks until the process ends and returns its exit code while the gobblers keep draining its
   * output.
   */
  public static int execAndWait(String title, String[] cmdArray, File dir) throws InterruptedException, IOException {
    return exec(title, cmdArray, dir).waitFor();
  }

  // Utility class to grab the contents of a process's output and error streams
  static class StreamGobbler implements Runnable {
    private final String name;
    private final InputStream is;
    private final PrintStream os;
    private Thread thread;

    public StreamGobbler(String name, InputStream is, PrintStream os) {
      this.name = name;
      this.is = is;
      this.os = os;
    }

    /**
     * Nothing is copied until start is called; the thread is named after the title.
     */
    public void start() {
      thread = new Thread(this, "Stream Gobbler [" + name + "]");
      thread.start();
    }

    /**
     * Copies lines until end of stream. A read error is printed with its stack trace to the same
     * target stream instead of being thrown.
     */
    public void run() {
      try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String s;
        while (true) {
          if ((s = br.readLine()) == null) {
            break;
          }
          os.println("[" + name + "] " + s);
        }
        is.close();
      } catch (Exception ex) {
        os.println("Problem reading stream " + name + "... :" + ex);
        ex.printStackTrace(os);
      }
    }
  }
}
