/*
 * Routes console log messages from ConsoleLog to every open RemoteConsolePanel, or holds them in a
 * small buffer while no panel exists so that flush can replay them later with their original
 * timestamps. The component registers itself as ConsoleLog's console in initComponent and clears
 * that registration in disposeComponent. The first non-debug message logged opens the console
 * window once, on the Swing event thread. The buffer list is shared between the logging methods
 * and flush, and both lock on it while changing or reading it.
 */
package com.talnolio.javarebel.idea.plugin.remoting.console;

import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.toolwindow.RebelRemoteLogWindowFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemoteLogger implements ApplicationComponent, ConsoleLog.IdeConsoleLogger {
    private static final Log log = Log.getInstance(RemoteLogger.class);
    /**
     * Static, so the console is opened by logging at most once per JVM, even across component
     * instances; compareAndSet means two threads logging their first message at the same moment
     * still open it only once.
     */
    private static final AtomicBoolean hasOpenedConsole = new AtomicBoolean(false);
    /**
     * Upper bound on buffered records; once it is exceeded, the oldest record is dropped.
     */
    private static final int MAX_BUFFERED = 48;

    private enum BufferedRecordType {
        INFO, DEBUG, WARN, ERROR
    }

    private static class BufferRecord {
        /**
         * Captured when the record is created, so flush can print when the message was logged
         * rather than when it was replayed.
         */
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
     * Guarded by synchronizing on the list itself.
     */
    private final List<BufferRecord> buffer = new ArrayList<>(MAX_BUFFERED);

    @Override
    public void initComponent() {
        ConsoleLog.setConsole(this);
    }

    @Override
    public void disposeComponent() {
        ConsoleLog.setConsole(null);
        // Any records still buffered at this point are discarded without being shown.
        buffer.clear();
    }

    @NotNull
    public String getComponentName() {
        return RemoteLogger.class.getName();
    }

    /**
     * Keeps a sliding window of the newest records: with 48 stored, adding a 49th gives size 49,
     * so index 0 (the oldest) is removed, leaving 48.
     */
    private void addToBuffer(BufferedRecordType type, String message) {
        synchronized (buffer) {
            buffer.add(new BufferRecord(type, message));
            if (buffer.size() > MAX_BUFFERED) {
                buffer.remove(0);

            }
        }
    }

    private static List<RemoteConsolePanel> findAllPanels() {
        return RemoteConsolePanel.getAllInstances();
    }

    @Override
    public void info(String message) {
        printString(BufferedRecordType.INFO, message);
    }

    @Override
    public void debug(String message) {
        printString(BufferedRecordType.DEBUG, message);
    }

    @Override
    public boolean canLogDebug() {
        return log.isDebugEnabled();
    }

    @Override
    public void openConsole() {
        show();
    }

    @Override
    public void warn(String message) {
        printString(BufferedRecordType.WARN, message);
    }

    @Override
    public void error(String message) {
        printString(BufferedRecordType.ERROR, message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        // The throwable is ignored; only the message text reaches the panels or the buffer.
        warn(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        error(message);
    }

    /**
     * Debug messages never trigger opening the console. With no panel open, the message is
     * buffered. Otherwise it goes straight to every panel through the print methods that take no
     * time argument.
     */
    private void printString(BufferedRecordType type, String message) {
        if (!BufferedRecordType.DEBUG.equals(type)) {
            openConsoleOnce();
        }
        List<RemoteConsolePanel> panels = findAllPanels();
        // A panel list that is empty at this moment sends the message to the buffer; it becomes
        // visible only after a later flush.
        if (panels.isEmpty()) {
            addToBuffer(type, message);
        } else {
            for (RemoteConsolePanel p: panels) {
                switch(type) {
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
                        throw new IllegalArgumentException("Unknown log level "+type);
                }

            }
        }
    }

    private void openConsoleOnce() {
        if (hasOpenedConsole.compareAndSet(false, true)) {
            log.info("Opening console once as something was logged");
            // Opening is deferred to the event thread, so the panel does not exist yet when the
            // current message is checked below, and that message is buffered.
            SwingUtilities.invokeLater(() -> show());
        }
    }

    /**
     * Replays buffered records in insertion order to every panel, passing each record's own time.
     * The buffer is cleared only when at least one panel exists; with no panels it is left intact
     * for a later call.
     */
    void flush() {
        synchronized (buffer) {
            List<RemoteConsolePanel> panels = findAllPanels();
            if (!panels.isEmpty()) {
                for (BufferRecord r: buffer) {
                    for (RemoteConsolePanel p: panels) {
                        switch(r.getType()) {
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
                        }
                    }
                }
                buffer.clear();
            }
        }
    }

    static void show() {
        RebelRemoteLogWindowFactory.open(null, "JRebel Console");
    }
}
