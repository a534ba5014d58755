// Stand-in for the IntelliJ platform class com.intellij.execution.impl.ConsoleViewImpl (not in openapi 7.0.3); the IDE
// provides the real one. Here the console is a plain read-only text area without an editor, filters or process
// attachment.
package com.intellij.execution.impl;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConsoleViewImpl implements ConsoleView {

  private final JTextArea text = new JTextArea();
  private final JScrollPane component = new JScrollPane(text);
  private boolean outputPaused;

  public ConsoleViewImpl(Project project, boolean viewer) {
    text.setEditable(false);
  }

  /** No editor backs this console. */
  public Editor getEditor() {
    return null;
  }

  public void print(String s, ConsoleViewContentType contentType) {
    text.append(s);
  }

  public void clear() {
    text.setText("");
  }

  public void scrollTo(int offset) {
    text.setCaretPosition(Math.min(offset, text.getDocument().getLength()));
  }

  public void attachToProcess(ProcessHandler processHandler) {
  }

  public void setOutputPaused(boolean value) {
    outputPaused = value;
  }

  public boolean isOutputPaused() {
    return outputPaused;
  }

  public boolean hasDeferredOutput() {
    return false;
  }

  public void performWhenNoDeferredOutput(Runnable runnable) {
    runnable.run();
  }

  public void setHelpId(String helpId) {
  }

  public void addMessageFilter(Filter filter) {
  }

  public void printHyperlink(String hyperlinkText, HyperlinkInfo info) {
    text.append(hyperlinkText);
  }

  public int getContentSize() {
    return text.getDocument().getLength();
  }

  public boolean canPause() {
    return true;
  }

  public AnAction[] createUpDownStacktraceActions() {
    return AnAction.EMPTY_ARRAY;
  }

  public JComponent getComponent() {
    return component;
  }

  public JComponent getPreferredFocusableComponent() {
    return text;
  }

  public void dispose() {
  }
}
