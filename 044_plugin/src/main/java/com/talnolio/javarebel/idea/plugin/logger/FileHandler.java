/*
 * Buffers log lines in memory and has one background thread copy them into a log file. Each
 * logging call formats a timestamped line under the instance lock, appends it to the shared
 * StringBuilder and wakes the writer thread with notifyAll. The writer thread takes the same lock
 * to write and flush the buffer, swaps in an empty builder and waits for the next notification,
 * then pauses 200 ms before the next round. A header naming the JRebel and IDE versions comes
 * before the first message. If the file cannot be opened, the writer stays null and logging calls
 * write nothing.
 */
package com.talnolio.javarebel.idea.plugin.logger;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginId;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.JRebel;

public class FileHandler implements LoggingHandler {

  private File file;

  private BufferedWriter writer;

  /**
   * Text not yet written to the file. It is read and replaced only while the instance lock is
   * held.
   */
  private volatile StringBuilder strb;

  private SimpleDateFormat format;

  private Executor executor;

  /**
   * True until the first message arrives. formatAndWrite clears it so that the header is written
   * only once.
   */
  private volatile boolean printHeaders;

  /**
   * Called only from formatAndWrite, which holds the lock. Any failure to read the JRebel version,
   * such as a bad path in the settings, is written as "Invalid JRebel" and does not abort the log
   * call.
   */
  private synchronized void printHeaders() {
    strb.append("JRebel version used: ");
    try {
      strb.append(new JRebel(new File(JRebelSettingsState.getRebelPath())).getFullVersionString());
    }
    catch (Exception e) {
      strb.append("Invalid JRebel");
    }
    strb.append("\n");
    strb.append(ideIdentification());
    strb.append("\n");
  }

  private String ideIdentification() {
    IdeaPluginDescriptor descriptor = PluginManager.getPlugin(PluginId.getId("JRebelPlugin"));
    return ApplicationInfo.getInstance().getVersionName() + " " + ApplicationInfo.getInstance().getBuild().asString() + " JRebel plugin: " + descriptor.getVersion();
  }


  /**
   * Logs to jrebel.idea.log in the directory returned by Util.ensureJRebelPropertiesDir.
   */
  public FileHandler() {
    this(new File(Util.ensureJRebelPropertiesDir(), "jrebel.idea.log"));
  }

  public FileHandler(@NotNull File file) {
    format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
    executor = Executors.newSingleThreadExecutor();
    printHeaders = true;
    strb = new StringBuilder();
    this.file = file;
    try {
      // FileWriter without the append flag truncates an existing file, so each handler starts with
      // an empty log.
      writer = new BufferedWriter(new FileWriter(file));
    } catch (IOException e) {
      System.out.println("Failed to create FileWriter for " + file.getAbsolutePath());
      System.out.println("Logging disabled");
      e.printStackTrace();
    }
    // The writer thread starts only when the file opened. Otherwise no thread exists and
    // formatAndWrite drops every message.
    if (writer != null) {
      executor.execute(getRunnable());
    }
  }

  private Runnable getRunnable() {
    return new Runnable() {
      public void run() {
        // The buffer is written before the first wait, so text logged before the thread started is
        // not lost. The 200 ms sleep happens outside the lock, so several messages can pile up and
        // go out in one write.
        while (true) {
          try {
            synchronized (FileHandler.this) {
              // If write throws, the reset below is skipped, so the same text is tried again on
              // the next round. An interrupted wait simply starts another round.
              writer.write(strb.toString());
              writer.flush();
              strb = new StringBuilder();
              FileHandler.this.wait();
            }
          }
          catch (InterruptedException ignored) {
          } catch (IOException ignored) {
          }
          try {
            TimeUnit.MILLISECONDS.sleep(200);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    };
  }

  public File getFile() {
    return file;
  }

  public void error(String message, Log log) {
    formatAndWrite("error", log, message);
  }

  public void debug(String message, Log log) {
    formatAndWrite("Debug", log, message);
  }

  public void warn(String message, Log log) {
    formatAndWrite("Warn", log, message);
  }

  public void log(String message, Log log) {
    formatAndWrite("Info", log, message);
  }

  public void log(Throwable exception, Log log) {
    formatAndWrite("Exception", log, stackTraceToString(exception));
  }

  public void warn(Throwable exception, Log log) {
    formatAndWrite("Warning", log, stackTraceToString(exception));
  }

  public void debug(Throwable exception, Log log) {
    formatAndWrite("Debug", log, stackTraceToString(exception));
  }

  public void error(Throwable exception, Log log) {
    formatAndWrite("Error", log, stackTraceToString(exception));
  }

  /**
   * Captures the full stack trace as a string so it can be appended like any other message.
   */
  private String stackTraceToString(Throwable e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * Produces a line such as "yyyy.MM.dd HH:mm:ss:SSS[Notifications:Info]: Using port 5000 ...". A
   * newline is added unless the message, like a stack trace, already ends with one.
   */
  private synchronized void formatAndWrite(String logTypePrefix, Log log, String message) {
    if (writer == null) {
      return;
    }
    if (printHeaders) {
      printHeaders = false;
      printHeaders();
    }
    Date date = new Date();
    strb.append(format.format(date));
    strb.append("[");
    strb.append(log.getName());
    strb.append(":");
    strb.append(logTypePrefix);
    strb.append("]");
    strb.append(": ");
    strb.append(message);
    if (!message.endsWith("\n")) {strb.append("\n");}
    // The woken writer cannot write until this synchronized method returns and releases the lock.
    notifyAll();
  }
}
