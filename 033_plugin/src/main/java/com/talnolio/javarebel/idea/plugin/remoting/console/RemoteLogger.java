/*
 * An application component that is installed as the shared Logger instance and passes each message
 * on to the superclass first. After that it prints the message on every open remote console panel.
 * When no panel is open it keeps the message in a bounded buffer instead. flush, called by a new
 * panel once it has registered, replays the buffered records in their original order and with
 * their original times to all open panels, then empties the buffer. The buffer is shared between
 * threads and is locked while records are added or replayed.
 */
package com.talnolio.javarebel.idea.plugin.remoting.console;

import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.jrebel.remoting.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemoteLogger extends Logger implements ApplicationComponent {

    public enum BufferedRecordType {
        INFO, DEBUG, WARN, ERROR
    }

    /**
     * Holds one message captured while no panel was open; for ERROR the payload is either a String
     * or a Throwable.
     */
    public static class BufferRecord {

        /**
         * Set when the record is created, so replayed lines show when the message was logged, not
         * when it was flushed.
         */
        private final long time = System.currentTimeMillis();

        private final BufferedRecordType type;
        private final Object payload;

        public BufferRecord(final BufferedRecordType type, final Object payload) {
            this.type = type;
            this.payload = payload;
        }

        public long getTime() {
            return this.time;
        }

        public BufferedRecordType getType() {
            return this.type;
        }

        public Object getPayload() {
            return this.payload;
        }
    }

    /**
     * Caps the buffer, so only the latest 48 messages survive until a panel opens.
     */
    private static final int MAX_BUFFERED = 48;

    private final List<BufferRecord> buffer = new ArrayList<BufferRecord>(MAX_BUFFERED);


    public void initComponent() {
        // Installing this object as the Logger instance routes remote log calls here;
        // disposeComponent clears it again.
        Logger.setInstance(this);
    }

    public void disposeComponent() {
        Logger.setInstance(null);
        // Buffered records are dropped on disposal and never shown.
        this.buffer.clear();
    }

    @NotNull
    public String getComponentName() {
        return RemoteLogger.class.getName();
    }


    /**
     * Appends and then trims the oldest record: the 49th add grows the list to 49, which is over
     * 48, so index 0 is removed and 48 remain.
     */
    private void addToBuffer(BufferedRecordType type, Object obj) {
        synchronized (this.buffer) {
            this.buffer.add(new BufferRecord(type, obj));
            if (this.buffer.size() > MAX_BUFFERED) {
                this.buffer.remove(0);
            }
        }
    }

    private static List<RemoteConsolePanel> findAllPanels() {
        return RemoteConsolePanel.getAllInstances();
    }

    @Override
    public void info(final String message) {
        // A null message is ignored completely, so it reaches neither the superclass nor any
        // panel.
        if (message == null) return;
        super.info(message);
        List<RemoteConsolePanel> panels = findAllPanels();
        // With no open panel the message is buffered; otherwise it goes straight to every panel
        // and is not buffered.
        if (panels.isEmpty()) {
            addToBuffer(BufferedRecordType.INFO, message);
        } else {
            for (RemoteConsolePanel panel : panels) {
                panel.printInfo(message);
            }
        }
    }

    @Override
    public void debug(final String message) {
        if (message == null) return;
        super.debug(message);
        // The superclass always gets the message, but panels and the buffer see debug output only
        // when debug logging is enabled.
        if (!Log.canLog(Log.LogLevel.DEBUG)) return;
        List<RemoteConsolePanel> panels = findAllPanels();
        if (panels.isEmpty()) {
            addToBuffer(BufferedRecordType.DEBUG, message);
        } else {
            for (RemoteConsolePanel panel : panels) {
                panel.printDebug(message);
            }
        }
    }

    @Override
    public void warn(final String message) {
        if (message == null) return;
        super.warn(message);
        List<RemoteConsolePanel> panels = findAllPanels();
        if (panels.isEmpty()) {
            addToBuffer(BufferedRecordType.WARN, message);
        } else {
            for (RemoteConsolePanel panel : panels) {
                panel.printWarn(message);
            }
        }
    }

    @Override
    public void error(final String message) {
        if (message == null) return;
        super.error(message);
        List<RemoteConsolePanel> panels = findAllPanels();
        if (panels.isEmpty()) {
            addToBuffer(BufferedRecordType.ERROR, message);
        } else {
            for (RemoteConsolePanel panel : panels) {
                panel.printError(message);
            }
        }
    }

    @Override
    public void error(final Throwable throwable) {
        if (throwable == null) return;
        super.error(throwable);
        List<RemoteConsolePanel> panels = findAllPanels();
        if (panels.isEmpty()) {
            // The Throwable itself is stored, and flush tells it apart from a String message by
            // type.
            addToBuffer(BufferedRecordType.ERROR, throwable);
        } else {
            for (RemoteConsolePanel panel : panels) {
                panel.printError(throwable);
            }
        }
    }

    public void flush() {
        // Holding the buffer lock stops addToBuffer from changing the list while it is being
        // iterated.
        synchronized (this.buffer) {
            List<RemoteConsolePanel> panels = findAllPanels();

            // When no panel is open the buffer is kept for a later flush rather than discarded.
            if (!panels.isEmpty()) {
                for (BufferRecord record : this.buffer) {
                    for (RemoteConsolePanel nextPanel : panels) {
                        // Each record is printed on every panel before the next record, so all
                        // panels show the same order.
                        switch (record.getType()) {
                            case INFO:
                                nextPanel.printInfo(record.getTime(), (String) record.getPayload());
                                break;
                            case DEBUG:
                                nextPanel.printDebug(record.getTime(), (String) record.getPayload());
                                break;
                            case WARN:
                                nextPanel.printWarn(record.getTime(), (String) record.getPayload());
                                break;
                            case ERROR:
                                if (record.getPayload() instanceof String) {
                                    nextPanel.printError(record.getTime(), (String) record.getPayload());
                                } else {
                                    nextPanel.printError(record.getTime(), (Throwable) record.getPayload());
                                }
                                break;
                        }
                    }
                }
                // Cleared only after a replay, so each buffered record is shown once.
                this.buffer.clear();
            }
        }
    }
}
