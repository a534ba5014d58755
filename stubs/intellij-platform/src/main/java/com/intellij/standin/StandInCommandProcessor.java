// Stand-in for the IDE's command processor (part of the example host PluginHost, not of the platform API): a command
// of the plug-in runs at once, in the caller's thread, as the current command while it runs. The stand-in IDE keeps no
// undo history, so a command is not undoable and has no listeners.
package com.intellij.standin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.project.Project;

final class StandInCommandProcessor extends CommandProcessor {
  private Runnable command;
  private String name;
  private Object groupId;
  private Project project;

  public void executeCommand(Runnable runnable, String name, Object groupId) {
    executeCommand(null, runnable, name, groupId);
  }

  public void executeCommand(Project project, Runnable runnable, String name, Object groupId) {
    executeCommand(project, runnable, name, groupId, UndoConfirmationPolicy.DEFAULT);
  }

  public void executeCommand(Project project, Runnable runnable, String name, Object groupId, UndoConfirmationPolicy policy) {
    this.command = runnable;
    this.name = name;
    this.groupId = groupId;
    this.project = project;
    try {
      runnable.run();
    } finally {
      this.command = null;
      this.name = null;
      this.groupId = null;
      this.project = null;
    }
  }

  public void setCurrentCommandName(String name) {
    this.name = name;
  }

  public void setCurrentCommandGroupId(Object groupId) {
    this.groupId = groupId;
  }

  public Runnable getCurrentCommand() {
    return command;
  }

  public String getCurrentCommandName() {
    return name;
  }

  public Object getCurrentCommandGroupId() {
    return groupId;
  }

  public Project getCurrentCommandProject() {
    return project;
  }

  public void addCommandListener(CommandListener listener) {
    throw new UnsupportedOperationException("the stand-in IDE's commands have no listeners");
  }

  public void addCommandListener(CommandListener listener, Disposable parent) {
    throw new UnsupportedOperationException("the stand-in IDE's commands have no listeners");
  }

  public void removeCommandListener(CommandListener listener) {
    throw new UnsupportedOperationException("the stand-in IDE's commands have no listeners");
  }

  public void runUndoTransparentAction(Runnable action) {
    action.run();
  }

  public boolean isUndoTransparentActionInProgress() {
    return false;
  }

  public void markCurrentCommandAsComplex(Project project) {
  }
}
