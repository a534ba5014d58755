package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * A tab of the activation dialog.
 */
public interface IActivationPanel {

  void showMessage(ActivationPanelMessage message);

  void clearMessage();

  void onPanelDisplayed();
}
