// Compile-only stand-in for the IntelliJ platform class com.intellij.ide.wizard.AbstractWizardStepEx (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ide.wizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/** A wizard step that names its own id and the ids of the steps before and after it. */
public abstract class AbstractWizardStepEx extends StepAdapter {

  public enum CommitType {
    Prev, Next, Finish
  }

  public interface Listener {
    void stateChanged();

    void doNextAction();
  }

  private final String title;
  private final List<Listener> listeners = new ArrayList<Listener>();

  public AbstractWizardStepEx(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void addStepListener(Listener listener) {
    listeners.add(listener);
  }

  public void fireStateChanged() {
    for (Listener listener : listeners) {
      listener.stateChanged();
    }
  }

  public abstract Object getStepId();

  public abstract Object getNextStepId();

  public abstract Object getPreviousStepId();

  public abstract boolean isComplete();

  public abstract void commit(CommitType commitType) throws CommitStepException;

  public abstract JComponent getPreferredFocusedComponent();
}
