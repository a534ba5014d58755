/*
 * Shows remote-server log messages in an IDE console embedded in a panel, with one panel
 * registered per project in a static map. Each print method writes a bracketed timestamp and then
 * the message in a content type chosen by severity, both inside one runnable passed to
 * SwingUtils.safeSwingOperation. The constructor registers the new panel and then asks the
 * RemoteLogger application component to replay the records it buffered while no panel was open.
 * RemoteLogger finds every open panel through getAllInstances, and dispose removes the panel from
 * the map again.
 */
package com.talnolio.javarebel.idea.plugin.remoting.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBPanel;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class RemoteConsolePanel extends JBPanel implements Disposable {

    private static final Log log = Log.getInstance(RemoteConsolePanel.class);

    public static final String DISPLAY_NAME = "JRebel remote servers log";

    private final ConsoleView consoleView;

    /**
     * Produces a 24-hour "year-month-day hour:minute:second" text in the default time zone;
     * printTimeStamp wraps it in brackets and adds a trailing space.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);


    /**
     * The projects are weak keys, so an entry can vanish once its Project is no longer strongly
     * reachable, even if dispose was never called; a second panel for the same project replaces
     * the first.
     */
    private static final Map<Project, RemoteConsolePanel> PROJECT_MAP = new WeakHashMap<Project, RemoteConsolePanel>();


    public RemoteConsolePanel(@NotNull Project project) {
        super(new BorderLayout());
        consoleView = new ConsoleViewImpl(project, true);
        add(consoleView.getComponent(), BorderLayout.CENTER);
        consoleView.setOutputPaused(false);
        // The panel must be in the map before the deferred flush runs, because flush replays only
        // to panels that getAllInstances returns and keeps the buffer when there are none.
        PROJECT_MAP.put(project, this);

        // Once this panel is registered for the project, print the records the logger buffered so far
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The component is looked up by the class name, which matches the name
                // RemoteLogger.getComponentName returns.
                RemoteLogger logger = (RemoteLogger) ApplicationManager.getApplication().getComponent(RemoteLogger.class.getName());
                logger.flush();
            }
        });
    }

    /**
     * Finds the panel displaying events for given project
     *
     * @param project The project to map to the logging panel
     * @return Logging panel if a panel for given project has been opened, <b>null</b> otherwise
     */
    public static final RemoteConsolePanel findForProject(Project project) {
        return PROJECT_MAP.get(project);
    }

    /**
     * Returns all open event panels
     *
     * @return The list of all open panels
     */
    public static final List<RemoteConsolePanel> getAllInstances() {
        // Returns a copy, so callers loop over a snapshot while panels are added or removed from
        // the live map.
        return new ArrayList<RemoteConsolePanel>(PROJECT_MAP.values());
    }

    private void printTimeStamp(@NotNull ConsoleViewContentType contentType, long time) {
        consoleView.print('[' + TIMESTAMP_FORMAT.format(new Date(time)) + "] ", contentType);
    }


    @Override
    public void dispose() {
        // Removing through the values view drops the entry whose value is this panel, whichever
        // project it was keyed by.
        PROJECT_MAP.values().remove(this);
        // The console's editor is released through EditorFactory before the console itself is
        // disposed.
        if (consoleView instanceof ConsoleViewImpl) {
            ConsoleViewImpl theConsole = (ConsoleViewImpl) consoleView;
            Editor theEditor = theConsole.getEditor();
            if (theEditor != null) {
                EditorFactory.getInstance().releaseEditor(theEditor);
            }
        }
        consoleView.dispose();
    }

    public void clear() {
        SwingUtils.safeSwingOperation(new Runnable() {
            public void run() {
                consoleView.clear();
            }
        });
    }


    /**
     * Stamps the message with the current time; the two-argument form lets buffered records keep
     * the time they were logged.
     */
    public void printInfo(@NotNull String message) {
        printInfo(System.currentTimeMillis(), message);
    }

    public void printInfo(final long time, @NotNull final String message) {
        SwingUtils.safeSwingOperation(new Runnable() {
            public void run() {
                // The timestamp and the message are printed in the same runnable, so output from
                // another call cannot land between them.
                printTimeStamp(ConsoleViewContentType.NORMAL_OUTPUT, time);
                consoleView.print(message + "\n", ConsoleViewContentType.NORMAL_OUTPUT);
            }
        });
    }


    public void printWarn(@NotNull String message) {
        printWarn(System.currentTimeMillis(), message);
    }

    public void printWarn(final long time, @NotNull final String message) {
        SwingUtils.safeSwingOperation(new Runnable() {
            public void run() {
                // Warnings reuse the USER_INPUT content type, which sets them apart visually from
                // normal and error output.
                printTimeStamp(ConsoleViewContentType.USER_INPUT, time);
                consoleView.print(message + "\n", ConsoleViewContentType.USER_INPUT);
            }
        });
    }

    public void printDebug(@NotNull String message) {
        printDebug(System.currentTimeMillis(), message);
    }

    public void printDebug(final long time, @NotNull final String message) {
        SwingUtils.safeSwingOperation(new Runnable() {
            public void run() {
                // Debug output uses the SYSTEM_OUTPUT content type.
                printTimeStamp(ConsoleViewContentType.SYSTEM_OUTPUT, time);
                consoleView.print(message + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
            }
        });
    }

    public void printError(@NotNull String message) {
        printError(System.currentTimeMillis(), message);
    }

    public void printError(final long time, @NotNull final String message) {
        SwingUtils.safeSwingOperation(new Runnable() {
            public void run() {
                printTimeStamp(ConsoleViewContentType.ERROR_OUTPUT, time);
                consoleView.print(message + "\n", ConsoleViewContentType.ERROR_OUTPUT);
            }
        });
    }

    public void printError(@NotNull Throwable error) {
        printError(System.currentTimeMillis(), error);
    }

    private static final boolean STACKTRACE_AS_HYPERLINK = false;

    /**
     * Prints only the class name and message, never the stack trace; for example new
     * IllegalStateException("boom") gives "java.lang.IllegalStateException: boom", and a null
     * message gives just the class name.
     */
    public void printError(final long time, @NotNull final Throwable error) {
        SwingUtils.safeSwingOperation(new Runnable() {
            public void run() {
                printTimeStamp(ConsoleViewContentType.ERROR_OUTPUT, time);
                String theText = error.getClass().getName() +
                        (error.getMessage() == null ? "" : ": " + error.getMessage()) + "\n";
                consoleView.print(theText, ConsoleViewContentType.ERROR_OUTPUT);
            }
        });
    }

}
