/*
 * Declares the callbacks Model relies on: warning, error and yes/no dialogs, getters for the
 * selected domains and Java home, and setters receiving the detected folder, container type,
 * jrebel path and choice lists.
 */
package com.talnolio.serversetup.common;

import com.talnolio.serversetup.cli.terminal.UserAcknowledger;

import java.io.File;
import java.util.List;

/**
 * Extending UserAcknowledger lets Model hand the controller straight to the processor builder as
 * its acknowledger.
 */
public interface Controller extends UserAcknowledger {
    void showWarningDialog(String title, String message);

    boolean showYesNoDialog(String title, String message);

    void showErrorDialog(String title, String message);

    List<String> getSelectedDomains();

    String getSelectedJavaHome();

    void showServerContainerType(String string);

    void showJRebelPath(String string);

    void showServerFolder(String string);

    void setDomainList(List<File> domainFiles);

    void setJavaHomeList(List<File> javaHomeFiles);
}
