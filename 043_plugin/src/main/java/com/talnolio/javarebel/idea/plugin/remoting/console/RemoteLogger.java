/*
 * Receives messages from the JRebel client console logger and routes them to every open
 * RemoteConsolePanel, keeping up to 48 records in a buffer while no panel exists. initComponent
 * registers this instance with ConsoleLog and disposeComponent unregisters it and clears the
 * buffer. Each message that is not debug level triggers a one-time opening of the console window
 * on the Swing event thread. Once panels exist, flush replays the buffered records with their
 * original timestamps and then empties the buffer. The buffer is shared state guarded by
 * synchronizing on the list itself.
 */
package com.talnolio.javarebel.idea.plugin.remoting.console;

import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.toolwindow.RebelRemoteLogWindowFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemoteLogger implements ApplicationComponent, ConsoleLog.IdeConsoleLogger {
  private static final Log log = Log.getInstance(RemoteLogger.class);
  /**
   * Static, so it is shared by every instance; it is never reset in this class, so the console
   * opens automatically at most once.
   */
  private static final AtomicBoolean hasOpenedConsole = new AtomicBoolean(false);

  /**
   * Cap on buffered records; when a 49th record is added, the oldest one is dropped.
   */
  private static final int MAX_BUFFERED = 48;

  private static enum BufferedRecordType {
    /**
     * OK/normal level
     */
    INFO,

    /**
     * Debug level
     */
    DEBUG,

    /**
     * Warning level
     */
    WARN,

    /**
     * Error level
     */
    ERROR
  }

  /**
   * Records the time it was created, so a flushed message shows when it was logged rather than
   * when it was flushed.
   */
  private static class BufferRecord {
    private final long time = System.currentTimeMillis();
    private final BufferedRecordType type;
    private final String message;

    private BufferRecord(BufferedRecordType type, String message) {
      this.type = type;
      this.message = message;
    }

    public long getTime() {
      return time;
    }

    public BufferedRecordType getType() {
      return type;
    }

    private String getMessage() {
      return message;
    }
  }

  /**
   * Holds messages logged while no panel exists; addToBuffer and flush both lock on this list.
   */
  private final List<BufferRecord> buffer = new ArrayList<BufferRecord>(MAX_BUFFERED);

  public void initComponent() {
    ConsoleLog.setConsole(this);
  }

  public void disposeComponent() {
    ConsoleLog.setConsole(null);
    buffer.clear();
  }

  @NotNull
  public String getComponentName() {
    return RemoteLogger.class.getName();
  }

  private void addToBuffer(BufferedRecordType type, String message) {
    synchronized (buffer) {
      buffer.add(new BufferRecord(type, message));
      // With 48 records present, the add makes 49 and remove(0) drops the oldest, bringing the
      // size back to 48.
      if (buffer.size() > MAX_BUFFERED) {
        buffer.remove(0); // removes first element
      }
    }
  }

  private static List<RemoteConsolePanel> findAllPanels() {
    return RemoteConsolePanel.getAllInstances();
  }

  @Override
  public void info(String s) {
    printString(BufferedRecordType.INFO, s);
  }

  @Override
  public void debug(String s) {
    printString(BufferedRecordType.DEBUG, s);
  }

  @Override
  public boolean canLogDebug() {
    // Debug output depends on this class's own Log debug level, not on any panel setting.
    return log.isDebugEnabled();
  }

  @Override
  public void openConsole() {
    show();
  }

  @Override
  public void warn(String s) {
    printString(BufferedRecordType.WARN, s);
  }

  @Override
  public void error(String s) {
    printString(BufferedRecordType.ERROR, s);
  }

  @Override
  public void warn(String msg, Throwable t) {
    warn(msg); // TODO proper printing of exceptions instead of just printing messages
  }

  @Override
  public void error(String message, Throwable throwable) {
    error(message);
  }

  private void printString(final BufferedRecordType type, final String message) {
    if (!BufferedRecordType.DEBUG.equals(type)) {
      // open the console once when anything other than a 'debug' message is printed.
      openConsoleOnce();
    }

    // If there are no panels, the message is buffered for a later flush; otherwise it goes
    // straight to each panel without a timestamp argument.
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) { // add to buffer
      addToBuffer(type, message);
    } else { // exist right now
      for (RemoteConsolePanel p : panels) {
        switch (type) {
          case DEBUG:
            p.printDebug(message);
            break;
          case INFO:
            p.printInfo(message);
            break;
          case WARN:
            p.printWarn(message);
            break;
          case ERROR:
            p.printError(message);
            break;
          default:
            throw new IllegalArgumentException("Unknown log level " + type);
        }
      }
    }
  }

  private void openConsoleOnce() {
    // compareAndSet lets exactly one caller win, even when several threads log at the same time;
    // show is deferred with invokeLater so it runs on the Swing event thread.
    if (hasOpenedConsole.compareAndSet(false, true)) {
      log.info("Opening console once as something was logged");
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          show();
        }
      });
    }
  }

  /**
   * Write out buffered records to all existing panels.
   */
  void flush() {
    // The lock is held for the whole replay so that addToBuffer cannot append while the list is
    // being iterated.
    synchronized (buffer) {
      List<RemoteConsolePanel> panels = findAllPanels();
      // When no panels exist, nothing is written and the buffer is kept for a later flush.
      if (!panels.isEmpty()) {
        for (BufferRecord r : buffer) { // flush the buffer
          for (RemoteConsolePanel p : panels) {
            switch (r.getType()) {
              case DEBUG:
                p.printDebug(r.getTime(), r.getMessage());
                break;
              case INFO:
                p.printInfo(r.getTime(), r.getMessage());
                break;
              case WARN:
                p.printWarn(r.getTime(), r.getMessage());
                break;
              case ERROR:
                p.printError(r.getTime(), r.getMessage());
                break;
              default:
                log.warn("Unexpected log record type {} for message {}", r.getType(), r.getMessage());
                break;
            }
          }
        }
        // The buffer is cleared only after every record has gone to every panel.
        buffer.clear();
      }
    }
  }

  private static void show() {
    RebelRemoteLogWindowFactory.open(null, "JRebel Console");
  }
}
