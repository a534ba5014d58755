package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;

/**
 * The activation dialog's three buttons, which each shown panel configures anew. Unless the panel
 * says otherwise, the close button does what the dialog gave: in an IDE, open its JRebel
 * configuration (and close), standalone just close.
 */
public class ActivationPanelButtonManager {

  public final ActivationPanelButton primaryButton = new ActivationPanelButton();
  public final ActivationPanelButton secondaryButton = new ActivationPanelButton();
  public final ActivationPanelButton closeButton = new ActivationPanelButton();

  private final ActivationPanelButton.Content defaultCloseContent;
  private final ActionListener defaultCloseButtonListener;
  private final ActionListener closeListener;

  private ActivationPanelButtonManager(ActivationPanelButton.Content defaultCloseContent, ActionListener defaultCloseButtonListener, ActionListener closeListener) {
    this.defaultCloseContent = defaultCloseContent;
    this.defaultCloseButtonListener = defaultCloseButtonListener;
    this.closeListener = closeListener;
    reset();
  }

  public static ActivationPanelButtonManager createForStandalone(ActionListener closeListener) {
    return new ActivationPanelButtonManager(ActivationPanelButton.Content.CLOSE, closeListener, closeListener);
  }

  public static ActivationPanelButtonManager createForIDE(ActionListener configurationListener, ActionListener closeListener) {
    return new ActivationPanelButtonManager(ActivationPanelButton.Content.OPEN_CONFIGURATION, configurationListener, closeListener);
  }

  /** Hides the primary and secondary buttons and gives the close button its default action. */
  public void reset() {
    primaryButton.clear();
    secondaryButton.clear();
    closeButton.configure(defaultCloseContent, defaultCloseButtonListener);
  }

  /** Closes the dialog. */
  public ActionListener getCloseListener() {
    return closeListener;
  }
}
