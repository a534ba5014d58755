/*
 * Static helpers that write lines to the shared remoting console: each call looks up the console
 * through the factory, may print a timestamp prefix, then prints to the output, error or green
 * stream. Debug output and stack traces depend on a preference that is read on every call, so
 * changing it affects the next message.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.ui.console.MessageConsoleStream;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class RemotingConsole {

  /**
   * The console is looked up again on each call rather than cached in this class.
   */
  public static RemotingConsoleImpl getConsole() {
    return RemotingConsoleFactory.findOrCreateConsole();
  }

  public static void success(String message) {
    printTimestamp(getConsole().getGreenStream());
    getConsole().getGreenStream().println(message);
  }

  public static void echo(String message) {
    printTimestamp(getConsole().getOutStream());
    getConsole().getOutStream().println(message);
  }

  public static void debug(String message) {
    if (isDebug()) {
      printTimestamp(getConsole().getOutStream());
      getConsole().getOutStream().println(message);
    }
  }

  public static void error(String message) {
    printTimestamp(getConsole().getErrorStream());
    getConsole().getErrorStream().println(message);
  }

  /**
   * Only the throwable's message is always printed; the stack trace is added in debug mode through
   * a PrintStream wrapper, flushed so the trace reaches the console stream at once.
   */
  public static void error(Throwable e) {
    printTimestamp(getConsole().getErrorStream());
    getConsole().getErrorStream().println(e.getMessage());
    if (isDebug()) {
      PrintStream ps = new PrintStream(getConsole().getErrorStream());
      e.printStackTrace(ps);
      ps.flush();
    }
  }

  public static void trace(String msg) {
  }

  /**
   * Prints the prefix without a newline so the caller's println lands on the same line, giving
   * "[yyyy-MM-dd HH:mm:ss] message". A new formatter per call avoids sharing SimpleDateFormat,
   * which is not thread-safe.
   */
  private static void printTimestamp(MessageConsoleStream stream) {
    if (isTimestamps()) {
      SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      stream.print("[" + timestampFormat.format(new Date()) + "] ");
    }
  }

  /**
   * Reads the same key that the debug toolbar toggle writes, so that button controls this check.
   */
  public static boolean isDebug() {
    return RemotingPlugin.getDefault().getPreferenceStore().getBoolean("jrebel.remoting.debugOutput");
  }

  public static boolean isTimestamps() {
    return RemotingPlugin.getDefault().getPreferenceStore().getBoolean("jrebel.remoting.timestampsOutput");
  }

}
