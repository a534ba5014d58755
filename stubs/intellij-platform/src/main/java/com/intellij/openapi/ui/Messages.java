// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.ui.Messages in its newer form (public
// button texts) that replaces the openapi 7.0.3 one; the IDE provides the real one and shows the dialogs. Members as in
// 7.0.3: here no dialog is shown, a question is answered -1 (closed) and an input dialog gives null.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTextField;

public class Messages {

  public static final int YES = 0;

  public static final String OK_BUTTON = "OK";

  public static final String YES_BUTTON = "Yes";

  public static final String NO_BUTTON = "No";

  public static final String CANCEL_BUTTON = "Cancel";

  private static TestDialog testDialog;

  public static TestDialog setTestDialog(TestDialog newValue) {
    TestDialog oldValue = testDialog;
    testDialog = newValue;
    return oldValue;
  }

  public static Icon getErrorIcon() {
    return null;
  }

  public static Icon getInformationIcon() {
    return null;
  }

  public static Icon getWarningIcon() {
    return null;
  }

  public static Icon getQuestionIcon() {
    return null;
  }

  public static int showDialog(Project project, String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return -1;
  }

  public static int showDialog(Component parent, String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return -1;
  }

  public static int showDialog(String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return -1;
  }

  public static void showMessageDialog(Project project, String message, String title, Icon icon) {
  }

  public static void showMessageDialog(Component parent, String message, String title, Icon icon) {
  }

  public static void showMessageDialog(String message, String title, Icon icon) {
  }

  public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
    return -1;
  }

  public static int showYesNoDialog(Component parent, String message, String title, Icon icon) {
    return -1;
  }

  public static int showYesNoDialog(String message, String title, Icon icon) {
    return -1;
  }

  public static int showOkCancelDialog(Project project, String message, String title, Icon icon) {
    return -1;
  }

  public static int showOkCancelDialog(Component parent, String message, String title, Icon icon) {
    return -1;
  }

  public static int showOkCancelDialog(String message, String title, Icon icon) {
    return -1;
  }

  public static void showErrorDialog(Project project, String message, String title) {
  }

  public static void showErrorDialog(Component parent, String message, String title) {
  }

  public static void showErrorDialog(Component parent, String message) {
  }

  public static void showErrorDialog(String message, String title) {
  }

  public static void showWarningDialog(Project project, String message, String title) {
  }

  public static void showWarningDialog(Component parent, String message, String title) {
  }

  public static void showWarningDialog(String message, String title) {
  }

  public static int showYesNoCancelDialog(Project project, String message, String title, Icon icon) {
    return -1;
  }

  public static int showYesNoCancelDialog(Component parent, String message, String title, Icon icon) {
    return -1;
  }

  public static int showYesNoCancelDialog(String message, String title, Icon icon) {
    return -1;
  }

  public static String showInputDialog(Project project, String message, String title, Icon icon) {
    return null;
  }

  public static String showInputDialog(Component parent, String message, String title, Icon icon) {
    return null;
  }

  public static String showInputDialog(String message, String title, Icon icon) {
    return null;
  }

  public static String showInputDialog(Project project, String message, String title, Icon icon, String third, InputValidator validator) {
    return null;
  }

  public static String showInputDialog(Component parent, String message, String title, Icon icon, String third, InputValidator validator) {
    return null;
  }

  public static String showInputDialog(String message, String title, Icon icon, String third, InputValidator validator) {
    return null;
  }

  public static String showEditableChooseDialog(String message, String title, Icon icon, String[] options, String third, InputValidator validator) {
    return null;
  }

  public static int showChooseDialog(String message, String title, String[] options, String third, Icon icon) {
    return -1;
  }

  public static int showChooseDialog(Component parent, String message, String title, String[] options, String third, Icon icon) {
    return -1;
  }

  public static int showChooseDialog(Project project, String message, String title, Icon icon, String[] options, String third) {
    return -1;
  }

  public static void showInfoMessage(Component parent, String message, String title) {
  }

  public static void showInfoMessage(Project project, String message, String title) {
  }

  public static void showInfoMessage(String message, String title) {
  }

  public static void showTextAreaDialog(JTextField textField, String message, String title) {
  }
}
