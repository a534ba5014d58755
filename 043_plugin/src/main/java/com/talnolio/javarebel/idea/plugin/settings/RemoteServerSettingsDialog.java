/*
 * Modal-style dialog for adding or editing one remote server entry. The dialog framework's init
 * builds the form through createCenterPanel and the buttons through createActions and
 * createLeftSideActions, so settingsPanel exists before any button can fire. OK closes the dialog
 * only after the panel's checks pass; the caller then pulls the edits out through copyChangesTo.
 * Test Connection checks a throwaway copy of the entered settings in the background and reports
 * the progress into the panel.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.SystemInfo;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.JRebel;

public class RemoteServerSettingsDialog extends DialogWrapper {

  private final RemoteServerConfiguration remoteServer;
  private final boolean isAdd;
  private Action testConnectionButtonAction;
  private RemoteServerSettingsPanel settingsPanel;

  /**
   * Constructs a new dialog with provided parameters.
   *
   * @param parent The parent component for dialog.
   * @param server The server configuration.
   * @param isAdd Indicates whether this is a "create new" dialog.
   */
  public RemoteServerSettingsDialog(@NotNull Component parent, RemoteServerConfiguration server, boolean isAdd) {
    // The false argument means this dialog cannot act as a parent for other dialogs.
    super(parent, false);
    this.remoteServer = server;
    this.isAdd = isAdd;
    setTitle(isAdd ? "Add new server" : "Edit server");
    setResizable(false);
    // Must come after the fields are set, because it calls createCenterPanel, which passes
    // remoteServer and isAdd to the panel.
    super.init();
  }

  @NotNull
  @Override
  protected Action[] createLeftSideActions() {
    testConnectionButtonAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Clears any earlier result before validating; an invalid form stops here with the button
        // still enabled.
        settingsPanel.setMessage(" ", true);
        if (!settingsPanel.isValidInput()) {
          return;
        }
        // Tests a fresh configuration filled from the form, so the server being edited is not
        // changed by a test.
        final RemoteServerConfiguration serverConfiguration = new RemoteServerConfiguration();
        settingsPanel.copyChangesTo(serverConfiguration);
        // Disabled until the listener reports finished, which prevents overlapping checks.
        testConnectionButtonAction.setEnabled(false);
        InfoRequestUtil.Listener listener = new InfoRequestUtil.Listener() {
          @Override
          public void onResponse(final String message, final boolean isSuccess, final boolean finished) {
            // Responses may arrive from a background thread and may come several times per check,
            // so each one is moved onto the Swing thread before touching the panel.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                settingsPanel.setMessage(message, isSuccess);
                if (finished) {
                  testConnectionButtonAction.setEnabled(true);
                }
              }
            });
          }
        };
        JRebel embeddedJRebel = JRebelIntegration.getInstance().getLegacyJRebel();
        // The version of the embedded legacy JRebel is sent along with the connection check.
        String jrebelVersion =  embeddedJRebel.getVersion().toString();
        InfoRequestUtil.checkConnection(serverConfiguration, listener, jrebelVersion);
      }
    };
    testConnectionButtonAction.putValue(Action.NAME, "Test Connection");
    Action[] actions = { testConnectionButtonAction };
    return actions;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    settingsPanel = new RemoteServerSettingsPanel(remoteServer, isAdd);
    return settingsPanel.getRootComponent();
  }

  /**
   * Copies the changes made in the dialog to the given server configuration.
   * @param server The server configuration to update.
   */
  public void copyChangesTo(RemoteServerConfiguration server) {
    settingsPanel.copyChangesTo(server);
  }

  @Override
  protected void doOKAction() {
    // Both checks must pass before the dialog closes; otherwise it stays open with the entered
    // values intact.
    if (settingsPanel.isValidInput() && settingsPanel.verifyUsingLocalhost()) {
      super.doOKAction();
    }
  }

  @NotNull
  @Override
  protected Action[] createActions() {
    // On macOS, Cancel is placed before OK; on other systems, OK comes first.
    if (SystemInfo.isMac) {
      Action[] actions = {getCancelAction(), getOKAction()};
      return actions;
    }
    else {
      Action[] actions = { getOKAction(), getCancelAction() };
      return actions;
    }
  }
}
