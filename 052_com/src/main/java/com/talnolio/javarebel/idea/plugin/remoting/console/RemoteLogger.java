/*
 * Makes itself the remoting library's logger instance on init and clears that instance on dispose.
 * Each log call first passes the message to the superclass, then prints it to every
 * RemoteConsolePanel returned by getAllInstances. When that list is empty, the message is buffered
 * instead, keeping at most 48 and dropping the oldest. flush later replays the buffered records,
 * with the time they were logged, to all panels and empties the buffer. Null messages are ignored,
 * and debug text reaches panels only while this plugin's own log has debug enabled.
 */
package com.talnolio.javarebel.idea.plugin.remoting.console;

import com.intellij.openapi.components.ApplicationComponent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Diverts and prints JRL logs into the JRebel Remoting Console
 */
public class RemoteLogger extends com.talnolio.jrebel.remoting.log.Logger implements ApplicationComponent {

  public static enum BufferedRecordType {
    INFO, DEBUG, WARN, ERROR;
  }

  public static class BufferRecord {
    /**
     * Captured at construction, so a record replayed by flush keeps the time it was logged, not
     * the time it was shown.
     */
    private final long time = System.currentTimeMillis();
    private final BufferedRecordType type;
    private final Object payload;

    public BufferRecord(BufferedRecordType type, Object payload) {
      this.type = type;
      this.payload = payload;
    }

    public long getTime() {
      return time;
    }

    public BufferedRecordType getType() {
      return type;
    }

    public Object getPayload() {
      return payload;
    }
  }

  /**
   * Guarded by synchronizing on the list itself, both in addToBuffer and in flush.
   */
  private final List<BufferRecord> buffer = new ArrayList<BufferRecord>(48);

  // log of JRL-IDEA
  private static Log log = Log.getInstance(RemoteLogger.class);

  /**
   * Adding a 49th record removes index 0, so the size never exceeds 48.
   */
  private static final int MAX_BUFFERED = 48;

  public void initComponent() {
    com.talnolio.jrebel.remoting.log.Logger.setInstance(this);
  }

  public void disposeComponent() {
    com.talnolio.jrebel.remoting.log.Logger.setInstance(null);
    buffer.clear();
  }

  @NotNull
  public String getComponentName() {
    return RemoteLogger.class.getName();
  }

  /**
   * Keeps the message until a console panel is available, dropping the oldest ones
   */
  private void addToBuffer(BufferedRecordType type, Object message) {
    synchronized (buffer) {
      buffer.add(new BufferRecord(type, message));
      // Each add grows the list by one, so a single removal is enough to restore the cap.
      if (buffer.size() > MAX_BUFFERED) {
        buffer.remove(0);
      }
    }
  }

  private static List<RemoteConsolePanel> findAllPanels() {
    return RemoteConsolePanel.getAllInstances();
  }

  public void info(String s) {
    if (s == null)
      return;
    super.info(s);
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) {
      addToBuffer(BufferedRecordType.INFO, s);
    } else {
      for (RemoteConsolePanel p : panels) {
        p.printInfo(s);
      }
    }
  }

  public void debug(String s) {
    if (s == null)
      return;
    super.debug(s);
    // The superclass has already received the message, so only the console output depends on this
    // check.
    if (!log.isDebugEnabled())
      return;
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) {
      addToBuffer(BufferedRecordType.DEBUG, s);
    } else {
      for (RemoteConsolePanel p : panels) {
        p.printDebug(s);
      }
    }
  }

  public void warn(String s) {
    if (s == null)
      return;
    super.warn(s);
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) {
      addToBuffer(BufferedRecordType.WARN, s);
    } else {
      for (RemoteConsolePanel p : panels) {
        p.printWarn(s);
      }
    }
  }

  public void error(String s) {
    if (s == null)
      return;
    super.error(s);
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) {
      addToBuffer(BufferedRecordType.ERROR, s);
    } else {
      for (RemoteConsolePanel p : panels) {
        p.printError(s);
      }
    }
  }

  public void error(Throwable ex) {
    if (ex == null)
      return;
    super.error(ex);
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) {
      // The payload is a Throwable rather than a String; flush tells the two apart with
      // instanceof.
      addToBuffer(BufferedRecordType.ERROR, ex);
    } else {
      for (RemoteConsolePanel p : panels) {
        p.printError(ex);
      }
    }
  }

  public void error(String s, Throwable throwable) {
    super.error(s, throwable);
    // Panels receive only the text, not the throwable. A null s still reaches the superclass but
    // then stops in error(String).
    error(s);
  }

  /**
   * Called for flushing out the buffer
   */
  public void flush() {
    synchronized (buffer) {
      // Panels are looked up while holding the lock, so a concurrent addToBuffer waits until the
      // replay and clear have finished.
      List<RemoteConsolePanel> panels = findAllPanels();
      if (!panels.isEmpty()) {
        for (BufferRecord r : buffer) {
          for (RemoteConsolePanel p : panels) {
            switch (r.getType()) {
            case DEBUG:
              p.printDebug(r.getTime(), (String) r.getPayload());
              break;
            case ERROR:
              // ERROR records are the only type whose payload may be either a String or a
              // Throwable.
              if (r.getPayload() instanceof String) p.printError(r.getTime(), (String) r.getPayload());
              else p.printError(r.getTime(), (Throwable) r.getPayload());
              break;
            case INFO:
              p.printInfo(r.getTime(), (String) r.getPayload());
              break;
            case WARN:
              p.printWarn(r.getTime(), (String) r.getPayload());
              break;
            }
          }
        }
        // The buffer is cleared only when panels were found; with no panel, every record stays for
        // a later flush.
        buffer.clear();
      }
    }
  }
}
