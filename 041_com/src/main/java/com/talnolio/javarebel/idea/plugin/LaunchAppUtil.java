/*
 * Starts a helper jar found in a "bin" directory beside the given jar path as a separate "java
 * -jar" process, and also offers general process helpers. The three public launch methods pass
 * fixed argument lists to launch. launch checks the path and that the helper jar exists, showing a
 * Swing dialog and returning if either check fails. It then builds the command line and hands it
 * to exec. exec starts the child and gives stdout and stderr each a StreamGobbler thread, which
 * copies the lines with a title prefix to System.out or System.err.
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
  public static void launchAgentSettings(String rebelJarpath) {
    launch(rebelJarpath, "agent settings", "jrebel-config.jar", "agent");
  }

  public static void launchConfigWizard(String rebelJarpath) {
    launch(rebelJarpath, "configuration wizard", "jrebel-config.jar", "config-idea");
  }

  public static void launchConfigWizardWithActivation(String rebelJarpath) {
    launch(rebelJarpath, "configuration wizard", "jrebel-config.jar", "config-idea", "-activation");
  }

  private static void launch(String rebelJarpath, String appName, String appFileName, String ... args) {
    // A null or empty path only shows a dialog; nothing is started.
    if (rebelJarpath == null || "".equals(rebelJarpath)) {
      alert("You need to set JRebel location first. This can be done in Window -> Preferences -> JRebel");
      return;
    }
    File rebelJarFile = new File(rebelJarpath);
    // Example: a path of /opt/x/lib/agent.jar gives /opt/x/lib/bin/jrebel-config.jar, and that bin
    // directory also becomes the child's working directory. If the path has no parent, File treats
    // the null parent as absent and "bin" becomes a relative path.
    File workingDir = new File(rebelJarFile.getParent(), "bin");
    final File rebelAppJarFile = new File(workingDir, appFileName);

    if (!rebelAppJarFile.exists()) {
      alert("Could not find JRebel " + appName + " from " + rebelAppJarFile.getAbsolutePath());
      return;
    }
    try {
      // Three fixed slots come before the caller's arguments. For example,
      // launchConfigWizardWithActivation yields java -jar <absolute jar path> config-idea
      // -activation, an array of five.
      String[] appArgs = new String[3 + args.length];
      appArgs[0] = "java";
      appArgs[1] = "-jar";
      appArgs[2] = rebelAppJarFile.getAbsolutePath();
      System.arraycopy(args, 0, appArgs, 3, args.length);

      exec(appName, appArgs, workingDir);
    } catch (IOException ignored) {
      alert("Failed to launch " + appName + ", see log file for details");
    }
  }

  private static void alert(String text) {
    JOptionPane.showMessageDialog(null, text, "JRebel", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Returns as soon as the process has started and does not wait for it to finish; execAndWait
   * adds the wait.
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
   * Returns once stdout reaches end of stream, with every line ending in "\n". It does not wait
   * for the exit code, and stderr is echoed to System.err rather than captured.
   */
  public static String execAndCaptureOutput(File dir, String ... cmdArray) throws IOException {
    Process process = Runtime.getRuntime().exec(cmdArray, null, dir);

    StreamGobbler s1 = new StreamGobbler("exec", process.getErrorStream(), System.err);
    s1.start();
    String s;
    StringBuilder out = new StringBuilder();
    // Decodes the output with the platform default charset.
    InputStreamReader isr = new InputStreamReader(process.getInputStream());

    BufferedReader br = new BufferedReader(isr);
    while ((s = br.readLine()) != null) {
      out.append(s).append("\n");
    }
    isr.close();
    return out.toString();
  }

  public static int execAndWait(String title, String[] cmdArray, File dir) throws InterruptedException, IOException {
    return exec(title, cmdArray, dir).waitFor();
  }

  /**
   * Copies one stream to a PrintStream on its own thread. start must be called, or nothing is
   * read, and start is what sets the thread field.
   */
  static class StreamGobbler implements Runnable {
    private final String name;
    private final InputStream is;
    private final PrintStream os;
    private Thread t;

    public StreamGobbler(String name, InputStream is, PrintStream os) {
      this.name = name;
      this.is = is;
      this.os = os;
    }

    public void start() {
      t = new Thread(this, "Stream Gobbler [" + name + "]");
      t.start();
    }

    public void run() {
      try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String s;
        while ((s = br.readLine()) != null) {
          // Each line is prefixed with the name. Example: a title of "agent settings" prints
          // "[agent settings] line text".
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
