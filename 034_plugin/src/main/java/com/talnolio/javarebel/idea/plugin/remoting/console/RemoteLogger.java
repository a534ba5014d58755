/*
 * Installs itself as the shared remote Logger for the life of the application component and fans
 * each message out to every open remote console panel. Every non-null message first goes to the
 * superclass; if no panel exists it is buffered instead, keeping only the newest 48. flush replays
 * buffered records, with the times they were created, to every panel present and then empties the
 * buffer. Debug messages reach panels or the buffer only when this class's own log has debug
 * enabled.
 */
package com.talnolio.javarebel.idea.plugin.remoting.console;

import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.jrebel.remoting.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemoteLogger extends Logger implements ApplicationComponent {

  private static Log log = Log.getInstance(RemoteLogger.class);

  public static enum BufferedRecordType {
    INFO, DEBUG, WARN, ERROR
  }

  public static class BufferRecord {
    /**
     * Captured when the record is created, so a replay shows the time of the original message.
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
   * The 49th record evicts the oldest: after 50 messages with no panel, messages 3 to 50 remain.
   */
  private static final int MAX_BUFFERED = 48;

  /**
   * addToBuffer and flush both lock on this list itself.
   */
  private final List<BufferRecord> buffer = new ArrayList<BufferRecord>(MAX_BUFFERED);

  public void initComponent() {
    // Routes remote log calls here until disposeComponent resets the instance.
    Logger.setInstance(this);
  }

  public void disposeComponent() {
    Logger.setInstance(null);
    this.buffer.clear();
  }

  @NotNull
  public String getComponentName() {
    return RemoteLogger.class.getName();
  }

  private void addToBuffer(BufferedRecordType type, Object object) {
    synchronized (this.buffer) {
      this.buffer.add(new BufferRecord(type, object));
      if (this.buffer.size() > MAX_BUFFERED) {
        this.buffer.remove(0);
      }
    }
  }

  private static List<RemoteConsolePanel> findAllPanels() {
    return RemoteConsolePanel.getAllInstances();
  }

  @Override
  public void info(String s) {
    if (s == null) {
      return;
    }
    super.info(s);
    // Each message is either printed or buffered, never both; printing here does not flush older
    // buffered records.
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) {
      addToBuffer(BufferedRecordType.INFO, s);
    } else {
      for (RemoteConsolePanel p : panels) {
        p.printInfo(s);
      }
    }
  }

  @Override
  public void debug(String s) {
    if (s == null) {
      return;
    }
    super.debug(s);
    // super.debug has already run, so only panel output and buffering depend on this level check.
    if (!log.isDebugEnabled()) {
      return;
    }
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) {
      addToBuffer(BufferedRecordType.DEBUG, s);
    } else {
      for (RemoteConsolePanel p : panels) {
        p.printDebug(s);
      }
    }
  }

  @Override
  public void warn(String s) {
    if (s == null) {
      return;
    }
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

  @Override
  public void error(String s) {
    if (s == null) {
      return;
    }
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


  @Override
  public void error(Throwable throwable) {
    if (throwable == null) {
      return;
    }
    super.error(throwable);
    List<RemoteConsolePanel> panels = findAllPanels();
    if (panels.isEmpty()) {
      // The Throwable itself is stored; flush tells it apart from an error string with instanceof.
      addToBuffer(BufferedRecordType.ERROR, throwable);
    } else {
      for (RemoteConsolePanel p : panels) {
        p.printError(throwable);
      }
    }
  }

  public void flush() {
    synchronized (this.buffer) {
      // With no panel open the buffer is kept untouched for a later flush.
      List<RemoteConsolePanel> panels = findAllPanels();
      if (panels.isEmpty()) {
        return;
      }
      // Records go out in arrival order, each to every panel; once cleared, a panel opened later
      // never sees them.
      for (BufferRecord r : this.buffer) {
        for (RemoteConsolePanel p : panels) {
          switch (r.getType()) {
            case DEBUG:
              p.printDebug(r.getTime(), (String) r.getPayload());
              break;
            case INFO:
              p.printInfo(r.getTime(), (String) r.getPayload());
              break;
            case WARN:
              p.printWarn(r.getTime(), (String) r.getPayload());
              break;
            case ERROR:
              if (r.getPayload() instanceof String) {
                p.printError(r.getTime(), (String) r.getPayload());
              }
              else {
                p.printError(r.getTime(), (Throwable) r.getPayload());
              }
              break;
          }
        }
      }
      this.buffer.clear();
    }
  }
}
