// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.AnActionEvent in its newer form
// (getProject()) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public final class AnActionEvent {

  private final InputEvent inputEvent;
  private final DataContext dataContext;
  private final String place;
  private final Presentation presentation;
  private final ActionManager actionManager;
  private final int modifiers;

  public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
      ActionManager actionManager, int modifiers) {
    this.inputEvent = inputEvent;
    this.dataContext = dataContext;
    this.place = place;
    this.presentation = presentation;
    this.actionManager = actionManager;
    this.modifiers = modifiers;
  }

  public InputEvent getInputEvent() {
    return inputEvent;
  }

  public DataContext getDataContext() {
    return dataContext;
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(dataContext);
  }

  /** The project of the event's data context, or null. */
  public Project getProject() {
    return getData(DataKeys.PROJECT);
  }

  public String getPlace() {
    return place;
  }

  public Presentation getPresentation() {
    return presentation;
  }

  public int getModifiers() {
    return modifiers;
  }

  public ActionManager getActionManager() {
    return actionManager;
  }
}
