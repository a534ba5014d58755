/*
 * Buffers formatted log lines in one shared StringBuilder, and a single background thread copies
 * that buffer into jrebel-intellij.log about once a second. The first getInstance call opens the
 * file in append mode, falling back to stdout if that fails, and starts the flush loop. Later
 * calls only return one cached Log per area name. Each level method checks the global threshold,
 * then formatAndWrite appends under the Log.class lock and adds the JRebel and IDE header lines
 * before the first entry.
 */
package com.talnolio.javarebel.idea.plugin.logger;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettings;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.zeroturnaround.jrebel.client.JRebel;

/**
 * Logger that buffers formatted lines in memory and flushes them to the
 * plugin log file from a background thread.
 *
 * Usage:
 *
 *    1) obtain a logger instance for an area
 *    2) log strings or exceptions to the logger
 */
public class Log {

  /**
   * Levels get more verbose as the number rises, and a message is kept when its level is at or
   * below the threshold; DISABLED (0) drops everything because no message level is below 2.
   */
  public static final int LOG_LEVEL_VALUE_DISABLED = 0;
  public static final int LOG_LEVEL_VALUE_ERROR = 2;
  public static final int LOG_LEVEL_VALUE_WARN = 3;
  public static final int LOG_LEVEL_VALUE_INFO = 4;
  public static final int LOG_LEVEL_VALUE_DEBUG = 5;
  public static final int LOG_LEVEL_VALUE_TRACE = 6;
  public static final int LOG_LEVEL_VALUE_DEFAULT = LOG_LEVEL_VALUE_INFO;

  /**
   * Indexed directly by level value, so slots 0 and 1 are blank placeholders; names are padded to
   * five characters to keep the columns aligned.
   */
  private static final String[] LOG_LEVEL_NAME_NAMES = {
      "",
      "",
      "ERROR",
      "WARN ",
      "INFO ",
      "DEBUG",
      "TRACE"
  };

  private static int logLevel = LOG_LEVEL_VALUE_DEFAULT;
  private static File file;
  private static BufferedWriter writer;
  /**
   * Holds pending text not yet written; it is appended to and cleared only under the Log.class
   * lock, so a flush never loses lines added while it writes.
   */
  private static volatile StringBuilder strb = new StringBuilder();

  /**
   * SimpleDateFormat is not thread-safe; it is used only inside formatAndWrite's class-locked
   * block.
   */
  private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private static Executor executor = Executors.newSingleThreadExecutor();

  private static volatile boolean printHeaders = true;
  private static HashMap<String, Log> loggers = new HashMap<String, Log>();

  /**
   * Filled in by printHeaders and ideIdentification when the first entry is written, then reused
   * as the prefix of logged stack traces.
   */
  private static String jRebelFullVersionString;
  private static String ideShortVersionString;

  private String area;

  public synchronized static Log getInstance(String area) {
    // The writer doubles as a started flag: the first call opens the file and launches the single
    // flush loop, and later calls skip this block.
    if (writer == null) {
      try {
        File file = new File(Util.ensureJRebelPropertiesDir(), "jrebel-intellij.log");
        writer = new BufferedWriter(new FileWriter(file, true));
        executor.execute(getRunnable());
        Log.file = file;
      } catch (Exception e) {
        System.out.println("ERROR: JRebel IDEA plugin logging failed to start. Redirecting to stdout.");
        e.printStackTrace();
        // On failure output goes to stdout and file stays null, so getFile returns null.
        writer = new BufferedWriter(new OutputStreamWriter(System.out));
        executor.execute(getRunnable());
      }
    }
    // One instance per area, so asking twice for "Remoting" returns the same object.
    if (!loggers.containsKey(area)) {
      loggers.put(area, new Log(area));
    }
    return loggers.get(area);
  }

  private Log(String area) {
    this.area = area;
  }

  /** The area this logger writes under. */
  public String getName() {
    return area;
  }

  /** A logger for a sub-area of this one, named "area:name". */
  public Log personalize(String name) {
    return getInstance(area + ":" + name);
  }

  public static synchronized void setLogLevel(int logLevel) {
    Log.logLevel = logLevel;
  }

  private static synchronized void printHeaders() {
    strb.append("JRebel version used: ");
    try {
      jRebelFullVersionString = new JRebel(new File(JRebelSettingsState.getRebelPath())).getFullVersionString();
      JRebelSettings settingsComponentState = JRebelSettingsState.getSettings();
      if (settingsComponentState != null) {
        jRebelFullVersionString += " " + (settingsComponentState.getGriffin() ? "griffin" : "legacy");
      }
      strb.append(jRebelFullVersionString);
    } catch (Exception e) {
      strb.append("Unknown due to ").append(e.getMessage());
    }
    strb.append("\n");
    strb.append(ideIdentification());
    strb.append("\n");
  }

  private static String ideIdentification() {
    String ideInfo;
    try {
      IdeaPluginDescriptor descriptor = JRebelIdeaPlugin.pluginDescriptor();
      ideShortVersionString = ApplicationInfo.getInstance().getBuild().asString();
      ideInfo = ApplicationInfo.getInstance().getVersionName() + " " + ideShortVersionString + " JRebel plugin: " +
          (descriptor == null ? "<unkown>" : descriptor.getVersion());
    } catch (Exception e) {
      ideInfo = "ERROR: IDE info unknown due to: " + e.getMessage();
    }
    return ideInfo;
  }

  private static Runnable getRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("rebel.intellij.logger");
        // The loop flushes, then waits up to one second on the class monitor, which releases the
        // lock so loggers can append in between; an interrupt restores the flag and ends the loop.
        while (!Thread.currentThread().isInterrupted()) {
          try {
            // A failing write is ignored, and because the buffer is cleared only after a
            // successful write, the same text is retried on the next pass.
            flushToFile();
          } catch (Exception ignore) { }
          try {
            synchronized (Log.class) {
              Log.class.wait(1000);
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
          }
        }
      }
    };
  }

  private static synchronized void flushToFile() throws Exception {
    writer.write(strb.toString());
    writer.flush();
    strb.setLength(0);
  }

  public static synchronized File getFile() {
    return file;
  }

  public void error(String string) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_ERROR)) {
      formatAndWrite(LOG_LEVEL_VALUE_ERROR, string);
    }
  }

  public void warn(String string) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_WARN)) {
      formatAndWrite(LOG_LEVEL_VALUE_WARN, string);
    }
  }

  public void info(String string) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_INFO)) {
      formatAndWrite(LOG_LEVEL_VALUE_INFO, string);
    }
  }

  public void log(String string) {
    info(string);
  }

  public boolean isDebugEnabled() {
    return isLevelEnabled(LOG_LEVEL_VALUE_DEBUG);
  }

  public void debug(String string) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_DEBUG)) {
      formatAndWrite(LOG_LEVEL_VALUE_DEBUG, string);
    }
  }

  public void trace(String string) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_TRACE)) {
      formatAndWrite(LOG_LEVEL_VALUE_TRACE, string);
    }
  }

  public void error(Throwable exception) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_ERROR)) {
      formatAndWrite(LOG_LEVEL_VALUE_ERROR, stackTraceToString(exception));
    }
  }

  public void warn(Throwable exception) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_WARN)) {
      formatAndWrite(LOG_LEVEL_VALUE_WARN, stackTraceToString(exception));
    }
  }

  public void info(Throwable exception) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_INFO)) {
      formatAndWrite(LOG_LEVEL_VALUE_INFO, stackTraceToString(exception));
    }
  }

  public void debug(Throwable exception) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_DEBUG)) {
      formatAndWrite(LOG_LEVEL_VALUE_DEBUG, stackTraceToString(exception));
    }
  }

  public void trace(Throwable exception) {
    if (isLevelEnabled(LOG_LEVEL_VALUE_TRACE)) {
      formatAndWrite(LOG_LEVEL_VALUE_TRACE, stackTraceToString(exception));
    }
  }

  public static synchronized boolean isLevelEnabled(int level) {
    // With the default INFO (4), debug (5) is off and error (2) is on.
    return level <= logLevel;
  }

  private String stackTraceToString(Throwable e) {
    StringWriter sw = new StringWriter();
    sw.append("[");
    sw.append(jRebelFullVersionString);
    sw.append("|");
    sw.append(ideShortVersionString);
    sw.append("] ");
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  private synchronized void formatAndWrite(int logLevel, String string) {
    // the shared buffer is guarded by the class lock, as in flushToFile()
    synchronized (Log.class) {
      // The flag is cleared before printing, under the class lock, so the headers appear exactly
      // once, ahead of the first entry.
      if (printHeaders) {
        printHeaders = false;
        printHeaders();
      }
      Date date = new Date();
      // For area Remoting on thread main, info("hi") yields "<timestamp> INFO  [Remoting] [main]
      // hi" plus a newline, which is added only when the message lacks one.
      strb.append(format.format(date)).append(" ").append(LOG_LEVEL_NAME_NAMES[logLevel])
          .append(" [").append(area).append("] [").append(Thread.currentThread().getName()).append("] ").append(string);
      if (!string.endsWith("\n")) {
        strb.append("\n");
      }
    }
    notifyAll();
  }
}
