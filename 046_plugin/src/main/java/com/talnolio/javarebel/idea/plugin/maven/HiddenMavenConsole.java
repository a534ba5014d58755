/*
 * Gathers a process's output in memory instead of showing it. attachToProcess adds a listener that
 * appends each chunk of text to one shared buffer. getOutput returns a snapshot of that buffer, so
 * callers attach first and read once the process has written.
 */
package com.talnolio.javarebel.idea.plugin.maven;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.execution.MavenExecutionOptions;
import org.jetbrains.idea.maven.project.MavenConsole;

public class HiddenMavenConsole extends MavenConsole {

    /**
     * The process listener writes to this builder and getOutput reads it, both while holding its
     * own lock, so a read never sees a half-finished append.
     */
    private final StringBuilder sb;

    public HiddenMavenConsole() {
        super(MavenExecutionOptions.LoggingLevel.DEBUG, false);
        this.sb = new StringBuilder();
    }

    public String getOutput() {
        synchronized (this.sb) {
            return this.sb.toString();
        }
    }

    /**
     * No logging level is suppressed here.
     */
    public boolean isSuppressed(int level) {
        return false;
    }

    public boolean canPause() {
        return false;
    }

    public boolean isOutputPaused() {
        return false;
    }

    public void setOutputPaused(boolean paused) { }

    /**
     * Text sent through the console's own print path is dropped; only what the attachToProcess
     * listener collects reaches getOutput.
     */
    protected void doPrint(String text, OutputType type) { }

    public void attachToProcess(ProcessHandler processHandler) {
        processHandler.addProcessListener(new ProcessAdapter() {
            public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                synchronized (HiddenMavenConsole.this.sb) {
                    HiddenMavenConsole.this.sb.append(event.getText());
                }
            }
        });
    }

}
